package com.renvatro.android.smartpanicsNG.service.impl;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.concurrent.TimeUnit;

import app.packet.HybridSendTask;
import app.packet.PacketQueueManager;
import logging.DebugLogger;
import tracking.TrackingPrefs;
import util.QueryBuilder;

/**
 * Tracking without the tracking service: each run sends the device's latest known position as a
 * TRACKER position (none in hide mode) and, while tracking stays on (mode 2), runs again after
 * the tracking interval.
 * TrackingWorkerManager.stop() ends the chain.
 */
public class WorkerTrackingLocation extends Worker {

    public WorkerTrackingLocation(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Location location = lastKnownLocation(getApplicationContext());
        if (location != null && !TrackingPrefs.isHideModeEnabled()) {
            long queueId = PacketQueueManager.getInstance().createQueue(new HybridSendTask("/Rest/p_posicionesSP/" + QueryBuilder.getQueryParams(true)));
            TrackingNewService.sendPosition(getApplicationContext(), location, queueId);
        }

        if (!isStopped() && TrackingPrefs.getTrackingState() == 2) {
            WorkManager.getInstance(getApplicationContext()).enqueue(new OneTimeWorkRequest.Builder(WorkerTrackingLocation.class)
                    .setInitialDelay(TrackingPrefs.getTrackingInterval(), TimeUnit.SECONDS)
                    .build());
        }
        return Result.success();
    }

    /**
     * The newest of the providers' last fixes, or null when there is none or no permission.
     */
    private static Location lastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            new DebugLogger().log("No location permission for tracking");
        }
        return best;
    }
}
