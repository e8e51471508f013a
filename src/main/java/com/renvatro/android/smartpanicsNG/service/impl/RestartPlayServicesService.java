/*
 * Registers the stored geofences again from a foreground service that does its work inside
 * onCreate. It shows a notification, passes the list from loadGeofences to a GeofenceManager and
 * then stops itself. The connection callbacks also end the service, and onConnected registers the
 * list again when a client is held.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import logging.DebugLogger;

import app.media.AlarmNotificationBuilder;
import media.GeofenceManager;

public class RestartPlayServicesService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient googleApiClient;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Puts the service in the foreground under notification id 101, with the app name as title
        // and empty text.
        startForeground(101, new AlarmNotificationBuilder(getApplicationContext())
                .setContent(getText(R.string.app_name).toString(), "").build());
        new DebugLogger().info("RestartPlayServicesService onCreate");

        GeofenceManager geofenceManager = new GeofenceManager(RestartPlayServicesService.this);

        geofenceManager.registerGeofences(RenvaTroApplication.getInstance().loadGeofences());
        // The service stops right after registerGeofences returns, so the registration has to be
        // started within that call.
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Registration happens here only when a client is held; the service is stopped either way.
        if (googleApiClient != null) {
            GeofenceManager geofenceManager = new GeofenceManager(RestartPlayServicesService.this);
            geofenceManager.registerGeofences(RenvaTroApplication.getInstance().loadGeofences());

        }
        stopSelf();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failed connection is logged and ends the service without registering anything.
        new DebugLogger().info("Error restarting GoogleApiClient");
        stopSelf();
    }
}
