/*
 * Runs as a sticky foreground service with its own notification, registering for
 * ACTION_BATTERY_CHANGED in onCreate and unregistering in onDestroy. Each battery broadcast is
 * turned into a percentage and passed to onBatteryLevel, which compares it with the reader
 * config's tracking battery level. The first reading at or under that limit sends one low-battery
 * EventPacket through a queue that is created on the first send and reused afterwards. The
 * reported flag is the only state kept between broadcasts.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.Date;
import java.util.List;

import app.media.AlarmNotificationBuilder;
import app.packet.EventPacket;
import app.packet.HybridSendTask;
import app.packet.PacketQueueManager;
import logging.DebugLogger;
import request.PushCallback;
import util.QueryBuilder;
import utils.AppUtils;

/**
 * Watches the battery while the battery setting is on and tells the server, with the low-battery
 * code, when the level falls to the account's limit. It reports once per fall; charging above the
 * limit arms it again.
 */
public class BatteryService extends Service {

    /**
     * A fixed id, so the service always shows its single notification under it.
     */
    private static final int NOTIFICATION_ID = 103;
    /**
     * -1 means no queue yet. The queue is created on the first report and kept for the life of the
     * service.
     */
    private long queueId = -1;
    /**
     * Starts false, so a service started while the battery is already low reports at once. It
     * stays true until the level rises back above the limit.
     */
    private boolean reported = false;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Skips broadcasts without a level (the -1 default) and avoids dividing by a zero
            // scale.
            if (level >= 0 && scale > 0) {
                // Integer division truncates: a level of 37 on a scale of 200 gives 3700 / 200 =
                // 18.
                onBatteryLevel(level * 100 / scale);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, new AlarmNotificationBuilder(getApplicationContext())
                .setContent(getText(R.string.app_name).toString(), getText(R.string.battery_service_running).toString()).build());
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
        // straight away.
        ContextCompat.registerReceiver(this, batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent
        // itself is ignored, since the receiver does the work.
        return START_STICKY;
    }

    void onBatteryLevel(int level) {
        // The limit is read on every reading, so a config change applies from the next broadcast.
        int limit = RenvaTroApplication.getReaderConfig().getTrackingBatteryLevel();
        // Example with a limit of 15: 16 re-arms the report, 15 reports once, and 14 and 13 send
        // nothing more. Rising to 20 and then falling to 15 reports again. A level equal to the
        // limit counts as low.
        if (level > limit) {
            reported = false;
        } else if (!reported) {
            reported = true;
            sendLowBattery(level);
        }
    }

    private void sendLowBattery(int level) {
        // The queue is created lazily and shared by every later report from this service instance.
        if (queueId == -1) {
            queueId = PacketQueueManager.getInstance().createQueue(new HybridSendTask("/handler/SmartPanicsAlarmHandler" + QueryBuilder.getQueryParams(true)));
        }
        EventPacket packet = new EventPacket(new PushCallback() {
            @Override
            public void onSuccess(String key, long queueId, String response) {
                new DebugLogger().log("Low battery sent: " + level + "%");
            }

            @Override
            public void onFailure(String key, long queueId) {
                new DebugLogger().log("Low battery not sent: " + level + "%");
            }

            @Override
            public void onSmsSent(List<String> chunks, String targetNumber) {
                RenvaTroApplication.getInstance().getSmsQueue().addSmsList(chunks, targetNumber, true);
            }
        }, new Date().getTime(), "LOW_BATTERY", RenvaTroApplication.getInstance().nextPacketId(), 0,
                RenvaTroApplication.getInstance().getLbCode(), AppUtils.getImei(this), "0", "0", "0", "NULL",
                level, 0, "", "", "", "", "", "");
        PacketQueueManager.getInstance().sendPacket(packet, queueId);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so the receiver doesn't outlive the service.
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding isn't supported; the service is only ever started.
        return null;
    }
}
