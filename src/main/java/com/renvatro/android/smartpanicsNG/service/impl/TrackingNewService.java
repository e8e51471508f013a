/*
 * Keeps two independent flags, tracking and powerButton. handleAction turns each on or off whether
 * the request arrived as the start intent or as a broadcast, and after every request stopIfIdle
 * ends the service once both flags are off. Tracking registers this service as a LocationListener
 * on the enabled providers, and onLocationChanged throttles fixes with a time kept in shared
 * preferences before sendPosition queues them. The power button job counts screen on/off
 * broadcasts in a sliding window. Commands, broadcasts and location updates all arrive on the main
 * thread, and sendPosition is static so the tracking worker sends positions the same way.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.media.AlarmNotificationBuilder;
import app.packet.HybridSendTask;
import app.packet.PacketQueueManager;
import logging.DebugLogger;
import packet.PositionPacket;
import request.PushCallback;
import tracking.TrackingPrefs;
import util.QueryBuilder;
import utils.AppUtils;
import xf.AlarmTypes;

/**
 * Foreground service for the two background jobs the application starts: tracking (the device's
 * positions go to the server as TRACKER positions, at most once per send interval) and the power
 * button SOS (five presses within five seconds start an SOS alarm). Started with one job's action,
 * it takes the other and the stop requests as broadcasts, and stops when neither job is left.
 */
public class TrackingNewService extends Service implements LocationListener {

    /**
     * This action comes only with the start intent because it is not in the broadcast filter;
     * CHECK_TRACKING_SERVICE does the same thing as a broadcast.
     */
    public static final String START_TRACKING_SERVICE = "com.renvatro.android.smartpanicsNG.START_TRACKING_SERVICE";
    /**
     * Starting tracking does nothing when it is already on, so this can be sent at any time.
     */
    public static final String CHECK_TRACKING_SERVICE = "com.renvatro.android.smartpanicsNG.CHECK_TRACKING_SERVICE";
    public static final String STOP_TRACKING_SERVICE = "com.renvatro.android.smartpanicsNG.STOP_TRACKING_SERVICE";
    public static final String START_POWERBTN_SERVICE = "com.renvatro.android.smartpanicsNG.START_POWERBTN_SERVICE";
    public static final String STOP_POWERBTN_SERVICE = "com.renvatro.android.smartpanicsNG.STOP_POWERBTN_SERVICE";

    private static final int NOTIFICATION_ID = 102;
    /**
     * The SOS fires on the fifth press whose time is within SOS_WINDOW_MS of the newest press.
     */
    private static final int SOS_PRESSES = 5;
    private static final long SOS_WINDOW_MS = 5000;

    private boolean tracking = false;
    private boolean powerButton = false;
    /**
     * The queue is created by the first position sent and reused after that.
     */
    private long positionQueueId = -1;
    /**
     * Press times in milliseconds, oldest first, trimmed to the window on each press.
     */
    private final List<Long> presses = new ArrayList<>();

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts take the same path as start intents, including the idle check.
            handleAction(intent.getAction());
        }
    };

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The time of receipt counts as the press time.
            onPowerButtonPressed(System.currentTimeMillis());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, new AlarmNotificationBuilder(getApplicationContext())
                .setContent(getText(R.string.app_name).toString(), getText(R.string.tracking_service_running).toString()).build());
        IntentFilter filter = new IntentFilter();
        filter.addAction(CHECK_TRACKING_SERVICE);
        filter.addAction(STOP_TRACKING_SERVICE);
        filter.addAction(START_POWERBTN_SERVICE);
        filter.addAction(STOP_POWERBTN_SERVICE);
        // The receiver stays registered until onDestroy, whether or not a job is running.
        ContextCompat.registerReceiver(this, commandReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * A restart after the process was killed comes without an intent: the jobs are taken up again
     * from the settings.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            handleAction(intent.getAction());
        } else {
            // Tracking state 2 means tracking is on, and the power button setting 1 means the SOS
            // is enabled.
            if (TrackingPrefs.getTrackingState() == 2) {
                startTracking();
            }
            if (RenvaTroApplication.getConfig().getSosOnPowerButton() == 1) {
                startPowerButton();
            }
            // If neither setting is on, the restarted service stops at once.
            stopIfIdle();
        }
        return START_STICKY;
    }

    private void handleAction(String action) {
        if (START_TRACKING_SERVICE.equals(action) || CHECK_TRACKING_SERVICE.equals(action)) {
            startTracking();
        } else if (STOP_TRACKING_SERVICE.equals(action)) {
            stopTracking();
        } else if (START_POWERBTN_SERVICE.equals(action)) {
            startPowerButton();
        } else if (STOP_POWERBTN_SERVICE.equals(action)) {
            stopPowerButton();
        }
        // Every request, even one with an unknown action, ends with the idle check.
        stopIfIdle();
    }

    private void stopIfIdle() {
        if (!tracking && !powerButton) {
            stopSelf();
        }
    }

    private void startTracking() {
        // Returning here keeps the listener from being registered twice.
        if (tracking) {
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // The passive provider hands on the other providers' fixes: listening to it as well
            // would send each fix twice.
            for (String provider : locationManager.getProviders(true)) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }
                // The interval is set in seconds and converted to milliseconds, so 30 becomes
                // 30000. The distance is the minimum movement between updates.
                locationManager.requestLocationUpdates(provider, TrackingPrefs.getTrackingInterval() * 1000L,
                        TrackingPrefs.getTrackingDistance(), this, Looper.getMainLooper());
            }
            // The flag is set only if no request threw. Without the location permission it stays
            // false, and the idle check may then stop the service.
            tracking = true;
        } catch (SecurityException e) {
            new DebugLogger().log("No location permission for tracking");
        }
    }

    private void stopTracking() {
        if (tracking) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
            tracking = false;
        }
    }

    private void startPowerButton() {
        if (!powerButton) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            // Screen on and off broadcasts reach only receivers registered at runtime, which is
            // why this job needs the running service.
            ContextCompat.registerReceiver(this, screenReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            powerButton = true;
        }
    }

    private void stopPowerButton() {
        if (powerButton) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, and
            // onDestroy calls this method unconditionally.
            unregisterReceiver(screenReceiver);
            powerButton = false;
            // Clearing the list keeps old presses from counting after the job is turned on again.
            presses.clear();
        }
    }

    /**
     * Each press turns the screen off or on. Presses older than the window are forgotten.
     */
    void onPowerButtonPressed(long time) {
        presses.add(time);
        // The list never runs empty here because the newest press is 0 ms from itself. For
        // example, presses at 0, 1500, 3000, 4500 and 6000 ms drop the press at 0 (6000 is more
        // than 5000 ms later) and leave 4, so no SOS. A press exactly 5000 ms old is kept.
        while (time - presses.get(0) > SOS_WINDOW_MS) {
            presses.remove(0);
        }
        if (presses.size() >= SOS_PRESSES) {
            // Clearing means a sixth press does not fire again, so the next SOS needs five new
            // presses.
            presses.clear();
            new DebugLogger().log("SOS from the power button");
            RenvaTroApplication.getInstance().startAlarmService(AlarmTypes.SOS,
                    RenvaTroApplication.getReaderConfig().getSosAlarmCode(),
                    RenvaTroApplication.getReaderConfig().getSosCancelAlarmCode(),
                    PacketQueueManager.getInstance().createQueue(new HybridSendTask("/handler/SmartPanicsAlarmHandler" + QueryBuilder.build(true))),
                    RenvaTroApplication.getInstance().nextPacketId());
        }
    }

    /**
     * The time of the last position sent is kept in LOCAL_TRACKING, which the application clears
     * when it stops tracking. In hide mode no position is sent.
     */
    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Hide mode returns before the throttle, so hidden fixes do not update LAST_SENT.
        if (TrackingPrefs.isHideModeEnabled()) {
            return;
        }
        SharedPreferences localTracking = getSharedPreferences("LOCAL_TRACKING", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // The send interval is in seconds. With 60, a fix 45 s after the last send is dropped and
        // one 61 s after it is sent. When LAST_SENT is missing it reads as 0, so the first fix
        // always goes out.
        if (now - localTracking.getLong("LAST_SENT", 0) < TrackingPrefs.getTrackingSendInterval() * 1000L) {
            return;
        }
        // The time is stored before sending, so a send that fails still starts a new interval.
        localTracking.edit().putLong("LAST_SENT", now).apply();

        if (positionQueueId == -1) {
            positionQueueId = PacketQueueManager.getInstance().createQueue(new HybridSendTask("/Rest/p_posicionesSP/" + QueryBuilder.getQueryParams(true)));
        }
        sendPosition(this, location, positionQueueId);
    }

    /**
     * Sends one TRACKER position on the given queue.
     */
    static void sendPosition(Context context, Location location, long queueId) {
        // Each position takes the application's next sequence number.
        PositionPacket packet = new PositionPacket(location, new Date(), RenvaTroApplication.getInstance().nextSequence(),
                AppUtils.getBatteryLevel(context), "", AppUtils.getImei(context), "TRACKER");
        packet.setListener(new PushCallback() {
            @Override
            public void onSuccess(String key, long queueId, String response) {
            }

            @Override
            public void onFailure(String key, long queueId) {
                // A failed position is only logged and is not sent again from here.
                new DebugLogger().log("Tracking position not sent: " + key);
            }

            @Override
            public void onSmsSent(List<String> chunks, String targetNumber) {
                // Chunks the packet sends as SMS are handed to the application's SMS queue.
                RenvaTroApplication.getInstance().getSmsQueue().addSmsList(chunks, targetNumber, true);
            }
        });
        PacketQueueManager.getInstance().sendPacket(packet, queueId);
    }

    @Override
    public void onDestroy() {
        // The listener and the screen receiver are released before the command receiver, and the
        // application's flag is cleared last.
        stopTracking();
        stopPowerButton();
        unregisterReceiver(commandReceiver);
        RenvaTroApplication.getInstance().setBackgroundServiceRunning(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
