/*
 * Runs one countdown per service instance. The first start command sets endTime and runs tick,
 * which reposts itself every second on the main looper until endTime passes. The tick and
 * eventReceiver both run on the main thread and share endTime, so TIMER_MIN just moves the
 * deadline that the next tick reads. Each way out (timeout, TIMER NOW, TIMER_CANCEL) goes through
 * finish, which stops the ticks, broadcasts the empty time and stops the service. Events and
 * photos travel on two packet queues that are created on first use and kept for the service's
 * life.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.json.JSONArray;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.media.AlarmNotificationBuilder;
import app.packet.EventPacket;
import app.packet.FilePacket;
import app.packet.HybridSendTask;
import app.packet.PacketQueueManager;
import app.packet.ServerSendTask;
import logging.DebugLogger;
import request.PushCallback;
import util.QueryBuilder;
import utils.AppUtils;
import xf.AlarmTypes;

/**
 * The delayed "on my way" alarm. It counts down the time it is started with (extra
 * ON_MY_WAY_TIME, in seconds) and, when the time runs out, starts the on-the-go alarm. Each second
 * it broadcasts the time left ("mm:ss") to the home screen; an empty time tells it the countdown
 * is over. The countdown screen's requests come as broadcasts with an EVENT extra: TIMER_CANCEL,
 * "TIMER NOW", TIMER_MIN (five more minutes), SEND_IMAGE (PHOTO_PATH, SIMPLE_PHOTO_PATH) and
 * CANCEL_IMAGE. Each step is reported to the server with the account's delayed-alarm codes.
 */
public class OnMyWayService extends Service {

    /**
     * The countdown screen's broadcasts carry this action. The receiver is not exported, so only
     * this app's broadcasts are heard.
     */
    public static final String ACTION = "com.renvatro.android.AlertaDelta2.service.impl.OnMyWayService";
    public static final String ON_MY_WAY_ALARM_BROADCAST = "com.renvatro.android.AlertaDelta2.ON_MY_WAY_ALARM_BROADCAST";
    public static final String ON_MY_WAY_IMAGE_BROADCAST = "ON_MY_WAY_IMAGE_BROADCAST";

    private static final int NOTIFICATION_ID = 104;
    /**
     * Five minutes in milliseconds, 300000, added to endTime on each TIMER_MIN.
     */
    private static final long EXTRA_TIME_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A second start command cannot restart or reset a running countdown.
     */
    private boolean started = false;
    /**
     * This is the wall-clock deadline in milliseconds, and it is the only countdown state the tick
     * reads.
     */
    private long endTime;
    /**
     * It is copied onto every time broadcast, including the final empty one.
     */
    private boolean trackingDestination;
    /**
     * A value of -1 means the queue has not been created yet. Each queue is created at most once
     * per service.
     */
    private long alarmQueueId = -1;
    private long uploadQueueId = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The time left is taken from the wall clock on each tick, so a late tick does not
            // make the display drift.
            long left = endTime - System.currentTimeMillis();
            if (left <= 0) {
                // On timeout the alarm goes out with the delayed code; TIMER NOW goes out with its
                // own code.
                fireAlarm(RenvaTroApplication.getReaderConfig().getSosDelayedCode());
            } else {
                // This rounds up to whole seconds. For example, 61500 ms left gives (61500 + 999)
                // / 1000 = 62, shown as "01:02", and 1 ms left still shows "00:01" instead of
                // "00:00".
                long seconds = (left + 999) / 1000;
                broadcastTime(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing EVENT matches no branch and is ignored.
            String event = intent.getStringExtra("EVENT");
            if ("TIMER_CANCEL".equals(event)) {
                // The cancel is reported before finish stops the service.
                sendEvent(RenvaTroApplication.getReaderConfig().getSosDelayedTimerCancelCode(), "");
                finish();
            } else if ("TIMER NOW".equals(event)) {
                fireAlarm(RenvaTroApplication.getReaderConfig().getSosDelayedNowCode());
            } else if ("TIMER_MIN".equals(event)) {
                endTime += EXTRA_TIME_MS;
                sendEvent(RenvaTroApplication.getReaderConfig().getSosDelayedMinCode(), "");
            } else if ("SEND_IMAGE".equals(event)) {
                sendImage(intent.getStringExtra("PHOTO_PATH"), intent.getStringExtra("SIMPLE_PHOTO_PATH"));
            } else if ("CANCEL_IMAGE".equals(event)) {
                // If no upload has started there is no queue to cancel, but the screen is still
                // told the image was not sent.
                if (uploadQueueId != -1) {
                    PacketQueueManager.getInstance().cancelAllPackets(uploadQueueId);
                }
                broadcastImageStatus(false);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground in onCreate puts the service in the foreground before any start command
        // is handled.
        startForeground(NOTIFICATION_ID, new AlarmNotificationBuilder(getApplicationContext())
                .setContent(getText(R.string.app_name).toString(), getText(R.string.on_my_way_running).toString()).build());
        ContextCompat.registerReceiver(this, eventReceiver, new IntentFilter(ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Only the first start sets the countdown; later starts leave the running one alone.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without an intent when no countdown runs stops the service. A later start while
        // one runs changes nothing.
        if (!started && intent != null) {
            started = true;
            // The extra is in seconds. If it is missing it counts as 0, so endTime is now and the
            // first tick fires the alarm at once, because left is 0 or less.
            endTime = System.currentTimeMillis() + intent.getIntExtra("ON_MY_WAY_TIME", 0) * 1000L;
            trackingDestination = intent.getBooleanExtra("ON_MY_WAY_TRACKING_DESTINATION", false);
            // The start is reported before the first tick, so it goes out ahead of any alarm that
            // tick may fire.
            sendEvent(RenvaTroApplication.getReaderConfig().getSosDelayedTimerStartCode(), "");
            // Running the first tick directly broadcasts the full time at once rather than a
            // second later.
            tick.run();
        } else if (!started) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void fireAlarm(String code) {
        // The alarm gets a new queue of its own, not alarmQueueId.
        RenvaTroApplication.getInstance().startAlarmService(AlarmTypes.ON_THE_GO, code, RenvaTroApplication.getReaderConfig().getSosDelayedRestorationCode(),
                PacketQueueManager.getInstance().createQueue(new HybridSendTask("/handler/SmartPanicsAlarmHandler" + QueryBuilder.getQueryParams(true))),
                RenvaTroApplication.getInstance().nextPacketId());
        finish();
    }

    private void finish() {
        handler.removeCallbacks(tick);
        // This is sent after the tick is removed, so no later tick can overwrite it with a time.
        broadcastTime("");
        stopSelf();
    }

    private void broadcastTime(String time) {
        Intent intent = new Intent(ON_MY_WAY_ALARM_BROADCAST);
        intent.putExtra("ON_MY_WAY_ALARM_TIME", time);
        intent.putExtra("ON_MY_WAY_TRACKING_DESTINATION", trackingDestination);
        sendBroadcast(intent);
    }

    private void broadcastImageProgress(int progress) {
        Intent intent = new Intent(ON_MY_WAY_IMAGE_BROADCAST);
        intent.putExtra("ON_MY_WAY_IMAGE_PROGRESS", progress);
        sendBroadcast(intent);
    }

    private void broadcastImageStatus(boolean sent) {
        Intent intent = new Intent(ON_MY_WAY_IMAGE_BROADCAST);
        intent.putExtra("ON_MY_WAY_IMAGE_STATUS", sent);
        sendBroadcast(intent);
    }

    /**
     * Uploads the photo, then links it to the delayed alarm with an event whose image id is the
     * photo's time stamp, as the alarm service does with its audio clips.
     */
    private void sendImage(String photoPath, String photoTimestamp) {
        // One upload queue serves every photo, which lets CANCEL_IMAGE cancel all of them at once.
        if (uploadQueueId == -1) {
            uploadQueueId = PacketQueueManager.getInstance().createQueue(new ServerSendTask(
                    "/rest/upload/new?search=renvatroMiscFile&path=sharedimages%5Cpostimages", RenvaTroApplication.getInstance().getAwccToken()));
        }
        // Only 0 and 100 are ever reported as progress.
        broadcastImageProgress(0);
        FilePacket photo = new FilePacket(new PushCallback() {
            @Override
            public void onSuccess(String key, long queueId, String response) {
                try {
                    // The reply must parse as a JSON array. Anything else counts as a failure and
                    // sends no event.
                    new JSONArray(response);
                    broadcastImageProgress(100);
                    broadcastImageStatus(true);
                    // The image event uses the timer start code, with the photo's time stamp plus
                    // ".jpg" as its image id.
                    sendEvent(RenvaTroApplication.getReaderConfig().getSosDelayedTimerStartCode(), photoTimestamp + ".jpg");
                } catch (Exception e) {
                    broadcastImageStatus(false);
                }
            }

            @Override
            public void onFailure(String key, long queueId) {
                broadcastImageStatus(false);
            }

            @Override
            public void onSmsSent(List<String> chunks, String targetNumber) {
            }
        }, photoPath, "image/jpeg");
        photo.setSent(false);
        PacketQueueManager.getInstance().sendPacket(photo, uploadQueueId);
    }

    private void sendEvent(String code, String imageId) {
        // All events share this one queue; the alarm itself uses a separate one.
        if (alarmQueueId == -1) {
            alarmQueueId = PacketQueueManager.getInstance().createQueue(new HybridSendTask("/handler/SmartPanicsAlarmHandler" + QueryBuilder.getQueryParams(true)));
        }
        EventPacket event = new EventPacket(new PushCallback() {
            @Override
            public void onSuccess(String key, long queueId, String response) {
            }

            @Override
            public void onFailure(String key, long queueId) {
                // A failed event is only logged and is not sent again from here.
                new DebugLogger().log("On my way event not sent: " + code);
            }

            @Override
            public void onSmsSent(List<String> chunks, String targetNumber) {
                // Chunks the packet sends as SMS are handed to the application's SMS queue.
                RenvaTroApplication.getInstance().getSmsQueue().addSmsList(chunks, targetNumber, true);
            }
        }, new Date().getTime(), AlarmTypes.ON_THE_GO, RenvaTroApplication.getInstance().nextPacketId(), 0, code,
                AppUtils.getImei(this), "0", "0", "0", "NULL", Math.round(AppUtils.getBatteryLevel(this)), 0, "6",
                "", imageId, "", "", "");
        PacketQueueManager.getInstance().sendPacket(event, alarmQueueId);
    }

    @Override
    public void onDestroy() {
        // The tick is removed here as well, for stops that do not go through finish, such as
        // stopSelf on a start without an intent.
        handler.removeCallbacks(tick);
        unregisterReceiver(eventReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
