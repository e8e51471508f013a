/*
 * Receives the connection broadcasts that ValrtScanActivity registers for and keeps the screen's
 * status text in step with them. On VALRT_CONNECTED it starts the server lookup chain by querying
 * with this phone's device id, and the reply goes to ButtonLookupCallback. On VALRT_DISCONNECTED
 * it only updates the text. Every broadcast is logged with two slices of the activity's scanToken.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import api.ValrtConnector;
import api.ValrtConnectorImpl;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import logging.DebugLogger;

import utils.AppUtils;

class ConnectionStateReceiver extends BroadcastReceiver {

    /**
     * The activity whose views and selectedDevice the lookup callbacks read and update.
     */
    final ValrtScanActivity activity;

    ConnectionStateReceiver(ValrtScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // substring(8, 14) needs scanToken to be at least 14 characters long, or
        // StringIndexOutOfBoundsException is thrown before anything else runs.
        new DebugLogger().log("VSCAN onReceivee", ValrtScanActivity.scanToken.substring(0, 8), ValrtScanActivity.scanToken.substring(8, 14), "", "", "");

        if (intent != null) {
            if (intent.getAction() != null && intent.getAction().equals("VALRT_CONNECTED")) {
                new DebugLogger().log("VSCAN filter connected", ValrtScanActivity.scanToken.substring(0, 8), ValrtScanActivity.scanToken.substring(8, 14), "", "", "");
                activity.stateText.setText(activity.getResources().getString(R.string.label_state) + activity.getResources().getString(R.string.connected));
                // A new connector is built for each connect broadcast, so two connect broadcasts
                // start two independent lookups.
                ValrtConnector connector = new ValrtConnectorImpl();
                connector.findButtonByDevice(new ButtonLookupCallback(this, connector), RenvaTroApplication.getServerConfig().getIp(), Integer.parseInt(RenvaTroApplication.getServerConfig().getPort()), AppUtils.getDeviceId(activity), "");
            } else if (intent.getAction() != null && intent.getAction().equals("VALRT_DISCONNECTED")) {
                new DebugLogger().log("VSCAN filter disconnected", ValrtScanActivity.scanToken.substring(0, 8), ValrtScanActivity.scanToken.substring(8, 14), "", "", "");
                // Disconnect only changes the text. It neither cancels a lookup already in flight
                // nor stops the service.
                activity.stateText.setText(activity.getResources().getString(R.string.label_state) + activity.getResources().getString(R.string.disconnected));
            }
        } else {
            new DebugLogger().log("VSCAN onReceive intent null", ValrtScanActivity.scanToken.substring(0, 8), ValrtScanActivity.scanToken.substring(8, 14), "", "", "");
        }


    }
}
