/*
 * One instance per packet queue, made through create(); it remembers the last overall location
 * state it saw. onReceive works out whether GPS or network location is on and compares that with
 * lastEnabled. On a change, it builds an EventPacket with the code for on or off, the device id
 * and the battery level, and hands it to PacketQueueManager on queueId. Messages the queue sends
 * as SMS are added to the application's SMS queue.
 */
package com.renvatro.android.smartpanicsNG.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.Date;
import java.util.List;

import app.packet.EventPacket;
import app.packet.PacketQueueManager;
import logging.DebugLogger;
import request.PushCallback;
import utils.AppUtils;

/**
 * Watches the device's location setting (LocationManager.PROVIDERS_CHANGED_ACTION). When location
 * is turned off or on again, the server is told on the given packet queue, with the SPSD and SPIC
 * codes. It can also open the system's location settings.
 */
public class LocationProviderIntentReceiver extends BroadcastReceiver {

    private final long queueId;
    /**
     * Null until the first broadcast, so the first one is always reported whatever the state. The
     * state is kept per instance, so a newly created receiver reports again.
     */
    private Boolean lastEnabled;

    private LocationProviderIntentReceiver(long queueId) {
        this.queueId = queueId;
    }

    public static LocationProviderIntentReceiver create(long queueId) {
        return new LocationProviderIntentReceiver(queueId);
    }

    public boolean isProviderEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider counts as on; location is off only when both are off.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void requestLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        RenvaTroApplication.getInstance().startActivity(intent);
    }

    /**
     * The system repeats the broadcast for each provider; only a change of the overall state is
     * reported.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
            return;
        }
        boolean enabled = isProviderEnabled(context);
        // Example: turning location off fires the broadcast once per provider. The first broadcast
        // computes false and is reported; the second also computes false, equals lastEnabled and
        // is dropped.
        if (lastEnabled != null && lastEnabled == enabled) {
            return;
        }
        lastEnabled = enabled;
        // The SPIC code marks location turned on, and the SPSD code marks it turned off.
        String code = enabled ? RenvaTroApplication.getInstance().getSpicCode() : RenvaTroApplication.getInstance().getSpsdCode();
        // The timestamp is when the change is seen, and the battery level is rounded to a whole
        // number.
        EventPacket event = new EventPacket(new PushCallback() {
            @Override
            public void onSuccess(String key, long queueId, String response) {
            }

            @Override
            public void onFailure(String key, long queueId) {
                // A failed send is only logged; nothing here retries it.
                new DebugLogger().log("Location setting event not sent: " + code);
            }

            @Override
            public void onSmsSent(List<String> chunks, String targetNumber) {
                RenvaTroApplication.getInstance().getSmsQueue().addSmsList(chunks, targetNumber, true);
            }
        }, new Date().getTime(), "LOCATION", RenvaTroApplication.getInstance().nextPacketId(), 0, code,
                AppUtils.getImei(context), "0", "0", "0", "NULL", Math.round(AppUtils.getBatteryLevel(context)), 0, "",
                "", "", "", "", "");
        PacketQueueManager.getInstance().sendPacket(event, queueId);
    }
}
