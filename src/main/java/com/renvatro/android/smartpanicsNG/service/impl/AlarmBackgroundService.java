package com.renvatro.android.smartpanicsNG.service.impl;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.media.AlarmNotificationBuilder;

import location.GeofenceChecker;
import location.LocationProvider;
import location.LocationFixCallback;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.AlarmData;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.Flic2ButtonService;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.FlicButtonService;
import com.renvatro.android.smartpanicsNG.features.settings.SeguridadFragment;

import logging.DebugLogger;

import events.AlarmNotifier;

import sending.AlarmRequest;
import request.PushCallback;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.packet.EventPacket;
import app.packet.FilePacket;
import app.packet.PacketQueueManager;
import app.packet.ServerSendTask;

import org.json.JSONArray;
import org.json.JSONException;

import utils.AppUtils;
import xf.AlarmTypes;

public class AlarmBackgroundService extends Service implements LocationFixCallback {

    private static final String TAG = "@-" + AlarmBackgroundService.class.getSimpleName();
    private String alarm;
    private String code;
    private String cancelCode;
    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
     * with the current alarm's. From Android 12 an explicit mutability flag is required.
     */
    private PendingIntent createMapAlarmsPendingIntent() {
        Intent intent = new Intent(this, MapAlarmsActivity.class);
        intent.putExtra("code", code);
        intent.putExtra("cancelCode", cancelCode);
        intent.putExtra("alarm", alarm);
        intent.putExtra("fromService", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private BroadcastReceiver cancelReceiver;
    private BroadcastReceiver pauseReceiver;
    private BroadcastReceiver restartReceiver;
    private MediaPlayer player;
    private Handler locationHandler;
    private Handler recordHandler;

    private boolean firstPosition = true;
    private String latitude = "0";
    private String longitude = "0";
    private String accuracy = "0";
    private int packetId;
    private String positionMethod = "OFF";
    private float bearing = 0f;
    private Timer locationTimer = null;
    private boolean pending = false;
    private boolean cancelled = false;
    private boolean contactsSent = false;
    private Timer audioTimer = null;
    private Timer sirenTimer = null;
    /**
     * Set when an alarm starts and cleared in onDestroy.
     */
    public static AlarmData currentAlarm = null;

    MediaRecorder recorder;
    String filePath;
    String fileName;

    private String pendingSendId;
    long uploadRequestId;

    /**
     * Any exception is ignored, including one from a recorder that was never created.
     */
    private void stopRecorder() {
        if (RenvaTroApplication.getReaderConfig().getEnvioAudioAuto() == 1 && RenvaTroApplication.getReaderConfig().getEnvioVideoAuto() == 0) {
            // The clip's timer would otherwise stop the paused recorder and start a new clip.
            cancelAudioTimer();
            try {
                recorder.stop();
                recorder.reset();
            } catch (Exception ignore) {
            }
        }
    }

    private void restartRecording() {
        if (RenvaTroApplication.getReaderConfig().getEnvioAudioAuto() == 1 && RenvaTroApplication.getReaderConfig().getEnvioVideoAuto() == 0) {
            try {
                recordHandler.sendEmptyMessage(RecordingHandler.START_RECORDING);
            } catch (Exception ignore) {
            }
        }
    }

    private void sendAlarm(Double longitude, Double latitude, float accuracy, String src) {
        Log.d(TAG, "Send alarm x: " + longitude + " - y: " + latitude + " - acc: " + accuracy + " - Src: " + src);

        // Without a server address, or with the port "0" a server reset leaves, the geofence update
        // and server event are skipped and only the SMS contacts are notified. The port must hold
        // a decimal int, or parseInt throws.
        if (RenvaTroApplication.getServerConfig().getIp() == null || Integer.parseInt(RenvaTroApplication.getServerConfig().getPort()) == 0) {
            broadcastSmsContacts(latitude.toString(), longitude.toString(), accuracy);
            return;
        }

        String alarmName = alarm;

        // A non-empty configured name replaces the built-in FIRE or ASSISTANCE name. alarmTitle
        // and sendRestorationAlarm apply the same rule.
        if (alarm.equals(AlarmTypes.FIRE) && !RenvaTroApplication.getReaderConfig().getBtnFire().equals("")) {
            alarmName = RenvaTroApplication.getReaderConfig().getBtnFire();
        } else if (alarm.equals(AlarmTypes.ASSISTANCE) && !RenvaTroApplication.getReaderConfig().getBtnAssistance().equals("")) {
            alarmName = RenvaTroApplication.getReaderConfig().getBtnAssistance();
        }

        updateGeofenceStatus();
        AlarmRequest event = new EventPacket(new PushCallback() {
            @Override
            public void onSmsSent(List<String> users, String message) {
                Log.d(TAG, "Adding sms to queue");
                RenvaTroApplication.getInstance().getSessionId().addSmsList(users, message, true);
                Intent notifyIntent = new Intent("com.renvatro.android.AlertaDelta2.ALARM_SENT_OK_BROADCAST");
                AlarmBackgroundService.this.sendBroadcast(notifyIntent);
            }

            @Override
            public void onSuccess(String queueKey, long serverQueueId, String result) {
                Intent notifyIntent = new Intent("com.renvatro.android.AlertaDelta2.ALARM_SENT_OK_BROADCAST");
                AlarmBackgroundService.this.sendBroadcast(notifyIntent);
            }

            @Override
            public void onFailure(String queueKey, long serverQueueId) {
                Intent notifyIntent = new Intent("com.renvatro.android.AlertaDelta2.ALARM_SENT_ERROR_BROADCAST");
                AlarmBackgroundService.this.sendBroadcast(notifyIntent);
            }
        }, new Date().getTime(), alarmName, packetId, RenvaTroApplication.getReaderConfig().getSmartPanicId(), code, AppUtils.getDeviceId(AlarmBackgroundService.this), String.format(Locale.US, "%.7f", latitude), String.format(Locale.US, "%.7f", longitude), String.valueOf(accuracy), src, Math.round(AppUtils.getBatteryLevel(this)), Math.round(bearing), alarmTypeCode(), "", "", "", "", geofenceStatus);

        Log.d(TAG, event.getAlternatePayload());

        // Alarm events go to the queue named by the starting intent, while audio files go to
        // uploadRequestId from onCreate.
        PacketQueueManager.getInstance().sendPacket(event, queueId);
        broadcastSmsContacts(latitude.toString(), longitude.toString(), accuracy);
    }

    private void broadcastSmsContacts(String latitude, String longitude, float accuracy) {
        // Set on every alarm send, not only the first.
        contactsSent = true;
        Intent intent = new Intent("com.renvatro.android.AlertaDelta2.service.impl.SendSmsContacts");
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra("accuracy", accuracy);
        intent.putExtra("alarm", alarm);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void startForegroundNotification() {
        AlarmNotificationBuilder builder = new AlarmNotificationBuilder(getApplicationContext());
        NotificationCompat.Builder nb = builder.createBuilder(getText(R.string.app_name).toString(), alarmTitle(alarm));
        nb.setContentIntent(createMapAlarmsPendingIntent());
        NotificationCompat.Action cancel;
        // Cancelling goes through the map screen when the security check is enabled
        if (RenvaTroApplication.getConfig().getPin() != null && RenvaTroApplication.getConfig().getPin().equals("true") && RenvaTroApplication.getInstance().getAlarmRestorations() == 1 ) {
            // The map route needs the account flag set to "true", restorations equal to 1 and
            // security enabled. Every other case cancels directly through the broadcast that
            // cancelReceiver handles.
            if (SeguridadFragment.DeviceSecurityChecker.isDeviceSecured(getApplicationContext())) {
                PendingIntent mapAlarmsPendingIntent = createMapAlarmsPendingIntent();
                cancel = new NotificationCompat.Action(R.drawable.ic_stop_red_32dp, getString(R.string.cancel_alarm), mapAlarmsPendingIntent);
            } else {
                Intent intent = new Intent("com.renvatro.android.AlertaDelta2.service.impl.CancelAlarmBackgroundService");
                PendingIntent broadcast = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                cancel = new NotificationCompat.Action(R.drawable.ic_stop_red_32dp, getString(R.string.cancel_alarm), broadcast);
            }
        } else {
            Intent intent = new Intent("com.renvatro.android.AlertaDelta2.service.impl.CancelAlarmBackgroundService");
            PendingIntent broadcast = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            cancel = new NotificationCompat.Action(R.drawable.ic_stop_red_32dp, getString(R.string.cancel_alarm), broadcast);
        }
        nb.addAction(cancel);
        nb.setOngoing(true);
        startForeground(1200, nb.build());

        AlarmNotifier.getInstance().post(currentAlarm);
    }

    /**
     * Each clip lasts 10 s. Stopping uploads it, and once the linking event is sent or fails, the
     * next clip starts. Audio is therefore captured as a chain of 10 s segments until cancelled is
     * set.
     */
    private void startAudioTimer() {
        audioTimer = new Timer();
        Log.d("Audio Timer", "started");
        audioTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d("Audio Timer", "expired");
                recordHandler.sendEmptyMessage(RecordingHandler.STOP_RECORDING);
            }
        }, 10 * 1000);
    }

    /**
     * Plays at once and then every configured interval; 5 minutes gives a 300000 ms period. Timer
     * rejects a period of 0, so onStartCommand plays once instead when the interval is 0.
     */
    private void startSirenTimer() {
        sirenTimer = new Timer();
        sirenTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    player.start();
                } catch (Exception ignore) {
                }
            }
        }, 0, RenvaTroApplication.getReaderConfig().getSirenIntervalMinutes() * 60 * 1000);
    }

    private void startLocationTimer() {
        locationTimer = new Timer();
        // The first location request goes out 500 ms after start and then every 20 s. The timer
        // thread only posts a message, and the handler's thread does the actual request.
        locationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                locationHandler.sendEmptyMessage(LocationHandler.LOCATION_CHANGED);
            }
        }, 500, 20000); // 20 seconds
    }

    private void cancelAudioTimer() {
        if (audioTimer != null) {
            audioTimer.cancel();
        }
    }

    private void stopPlayback() {
        if (player != null) player.stop();
        if (sirenTimer != null) sirenTimer.cancel();
    }

    private void cancelLocationTimer() {
        if (locationTimer != null) {
            locationTimer.cancel();
        }
    }

    private String geofenceStatus = "I";
    /**
     * The state starts as "I". The checker runs only while the state is still "I" and the polygon
     * has at least three vertices. Any other call sets "V", so after a computed result other than
     * "I", the next call yields "V".
     */
    private void updateGeofenceStatus() {
        if (geofenceStatus.equals("I") && RenvaTroApplication.getCurrentSettings().getGeocercaCoords().size() > 2)
            geofenceStatus = GeofenceChecker.getStatus(Double.valueOf(latitude), Double.valueOf(longitude), Float.valueOf(accuracy));
        else
            geofenceStatus = "V";
    }

    /**
     * PANIC maps to "1", FIRE to "2" and ON_THE_GO to "6". Every other type, ASSISTANCE included,
     * maps to "3".
     */
    private String alarmTypeCode() {
        if (alarm.equals(AlarmTypes.PANIC)) {
            return "1";
        } else if (alarm.equals(AlarmTypes.ON_THE_GO)) {
            return "6";
        } else if (alarm.equals(AlarmTypes.FIRE)) {
            return "2";
        }

        return "3";
    }

    /**
     * An unknown type yields an empty title.
     */
    private String alarmTitle(String alarm) {
        String title = "";

        if (alarm.equals(AlarmTypes.PANIC)) {
            title = getString(R.string.panic);
        } else if (alarm.equals(AlarmTypes.ON_THE_GO)) {
            title = getString(R.string.on_the_go);
        } else if (alarm.equals(AlarmTypes.FIRE)) {
            title = getString(R.string.fire);

            if (!RenvaTroApplication.getReaderConfig().getBtnFire().equals("")) {
                title = RenvaTroApplication.getReaderConfig().getBtnFire();
            }
        } else if (alarm.equals(AlarmTypes.ASSISTANCE)) {
            title = getString(R.string.assistance);

            if (!RenvaTroApplication.getReaderConfig().getBtnAssistance().equals("")) {
                title = RenvaTroApplication.getReaderConfig().getBtnAssistance();
            }
        }

        return title;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Bound clients in the same process get the service instance directly.
     */
    public class LocalBinder extends Binder {
        public AlarmBackgroundService getService() {
            return AlarmBackgroundService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    long queueId;

    @Override
    public void onCreate() {
        super.onCreate();
        cancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled = true;
                stopAlarm();
            }
        };

        pauseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopRecorder();
            }
        };

        restartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                restartRecording();
            }
        };

        IntentFilter cancelIntent = new IntentFilter();
        cancelIntent.addAction("com.renvatro.android.AlertaDelta2.service.impl.CancelAlarmBackgroundService");
        // Not exported, so these actions are accepted only from this app.
        ContextCompat.registerReceiver(this, cancelReceiver, cancelIntent, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter pauseIntent = new IntentFilter();
        pauseIntent.addAction("com.renvatro.android.AlertaDelta2.service.impl.PauseAudioService");
        ContextCompat.registerReceiver(this, pauseReceiver, pauseIntent, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter restartIntent = new IntentFilter();
        restartIntent.addAction("com.renvatro.android.AlertaDelta2.service.impl.RestartAudioService");
        ContextCompat.registerReceiver(this, restartReceiver, restartIntent, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Both handlers are created on onCreate's thread, the main thread, so timer ticks are
        // handled there.
        locationHandler = new LocationHandler(this);
        recordHandler = new RecordingHandler(this);

        // The upload queue exists only when recording is on in mode 0; the same condition guards
        // every recording path.
        if (RenvaTroApplication.getReaderConfig().getEnvioAudioAuto() == 1 && RenvaTroApplication.getReaderConfig().getEnvioVideoAuto() == 0) {
            // This fallback equals what URLEncoder produces for the backslash path, so the URL
            // stays the same even if encoding throws.
            String endpoint = "sharedimages%5Cpostimages";
            try {
                endpoint = URLEncoder.encode("sharedimages\\postimages", "UTF-8");
            } catch (UnsupportedEncodingException ignore) {
            }

            String authorizationToken = RenvaTroApplication.getInstance().getAwccToken();
            uploadRequestId = PacketQueueManager.getInstance().createQueue(new ServerSendTask("/rest/upload/new?search=renvatroMiscFile&path=" + endpoint, authorizationToken));
        }
    }

    @Override
    public void onDestroy() {
        // Set before anything else, so a START_RECORDING message still queued does nothing once
        // the service is being destroyed.
        cancelled = true;
        cancelLocationTimer();
        cancelAudioTimer();
        stopPlayback();
        unregisterReceiver(cancelReceiver);
        unregisterReceiver(pauseReceiver);
        unregisterReceiver(restartReceiver);
        // Static and shared, so clearing it tells readers that no alarm is running.
        currentAlarm = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Alarm backgroundService onStartCommand: ");

        // Only the first start that carries extras sets the alarm up. Once the location timer
        // exists, later starts are ignored, so a running alarm is never replaced. START_STICKY
        // restarts arrive with a null intent and are skipped here too.
        if (intent != null && intent.getExtras() != null
                && locationTimer == null
        ) {
            if (intent.getExtras().containsKey("QUEUE_ID")) {
                queueId = intent.getExtras().getLong("QUEUE_ID");
            }

            if (intent.getExtras().containsKey("PACKET_ID")) {
                packetId = intent.getExtras().getInt("PACKET_ID");
            }

            if (intent.getExtras().containsKey("CODE")) {
                code = (String) intent.getExtras().get("CODE");
            }

            if (intent.getExtras().containsKey("CANCEL_CODE")) {
                cancelCode = (String) intent.getExtras().get("CANCEL_CODE");
            }

            if (intent.getExtras().containsKey("ALARM")) {
                alarm = (String) intent.getExtras().get("ALARM");
            }

            //The above entities give us the AlarmData object
            currentAlarm = new AlarmData(queueId, packetId, code, cancelCode, alarm);

            startForegroundNotification();
            startLocationTimer();
            if (RenvaTroApplication.getReaderConfig().getEnvioAudioAuto() == 1 && RenvaTroApplication.getReaderConfig().getEnvioVideoAuto() == 0) {
                // Audio is recorded only for PANIC and ON_THE_GO alarms.
                if (alarm.equals(AlarmTypes.PANIC) || alarm.equals(AlarmTypes.ON_THE_GO)) {

                    // From Android 13 onward only the microphone permission is checked; earlier
                    // versions also need storage write permission. Without them the alarm runs
                    // with no audio.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                            (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
                                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED  ) ){

                        startRecording();
                    }
                }
            }

            // The siren sounds only for FIRE and ASSISTANCE, each with its own clip. An interval
            // of 0 plays it once.
            if (RenvaTroApplication.getReaderConfig().getSirenEnabled() == 1) {
                if (alarm.equals(AlarmTypes.FIRE)) {
                    player = MediaPlayer.create(this, R.raw.fire_truck_siren);
                    player.setLooping(false);
                    player.setVolume(10.0F, 10.0F);
                    if (RenvaTroApplication.getReaderConfig().getSirenIntervalMinutes() == 0) {
                        player.start();
                    } else {
                        startSirenTimer();
                    }
                } else if (alarm.equals(AlarmTypes.ASSISTANCE)) {
                    player = MediaPlayer.create(this, R.raw.ambulance);
                    player.setLooping(false);
                    player.setVolume(10.0F, 10.0F);
                    if (RenvaTroApplication.getReaderConfig().getSirenIntervalMinutes() == 0) {
                        player.start();
                    } else {
                        startSirenTimer();
                    }
                }
            }
        }

        return START_STICKY;
    }

    protected void retryRecording() {
        recordHandler.sendEmptyMessage(RecordingHandler.START_RECORDING);
    }

    protected void startRecording() {
        String legacyDir = Environment.getExternalStorageDirectory().toString() + "/SmartPanics/";
        File file = new File(getApplicationContext().getExternalFilesDir(null).toString() + "/SmartPanics/");

        if (!file.exists()) {
            file.mkdir();
        }

        // The local file is named deviceId_yyyyMMdd_HHmmss.mp3, while fileName keeps only the
        // timestamp part that the linking event reports.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", new Locale("en_US")).format(new Date());
        this.filePath = file + "/" + AppUtils.getDeviceId(this) + "_" + timeStamp + ".mp3";
        this.fileName = timeStamp + ".mp3";

        Log.d("VoiceRecorder", filePath);
        // The last clip's recorder is done with: its native recorder is freed.
        if (recorder != null) {
            recorder.release();
        }
        recorder = new MediaRecorder();
        recorder.reset();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(filePath);

        // If prepare or start fails, another start attempt is posted. These attempts end only once
        // cancelled is set.
        try {
            recorder.prepare();
            recorder.start();
            startAudioTimer();
            Log.d("VoiceRecorder", "Inicio grabacion");
            String logDateTime = AppUtils.getDateTime();
            new DebugLogger().logEvent("STARTED RECORDING AUDIO", logDateTime.substring(0, 8), logDateTime.substring(8, 14), "", "", "");
        } catch (Exception e) {
            retryRecording();
            return;
        }
    }

    @Override
    public void onLocationLost() {
    }

    /**
     * If stop fails, the clip is dropped, the error is logged and a new clip is started. Otherwise
     * the file goes to uploadRequestId. Only a successful upload whose response parses as a JSON
     * array is followed by an event carrying fileName on the alarm queue.
     */
    protected void stopRecording() {
        try {
            recorder.stop();
            recorder.reset();
            // The date-time string is split into its first 8 and next 6 characters. It must be at
            // least 14 characters long, or substring throws.
            String logDateTime = AppUtils.getDateTime();
            new DebugLogger().logEvent("STOPPED RECORDING AUDIO", logDateTime.substring(0, 8), logDateTime.substring(8, 14), "", "", "");
        } catch (Exception e) {
            String logDateTime = AppUtils.getDateTime();
            new DebugLogger().logEvent("ERROR RECORDING AUDIO", logDateTime.substring(0, 8), logDateTime.substring(8, 14), "", "", "");
            retryRecording();
            return;
        }

        Log.d("VoiceRecorder", "Fin grabacion");
        pendingSendId = null;
        updateGeofenceStatus();
        FilePacket filePacket = new FilePacket(new PushCallback() {
            @Override
            public void onSmsSent(List<String> users, String message) {
                Log.d(TAG, "Adding sms to queue");
                RenvaTroApplication.getInstance().getSessionId().addSmsList(users, message, true);
            }

            @Override
            public void onSuccess(String queueKey, long uploadId, String response) {
                try {
                    // The array is only parsed. A response that does not parse sends no event and
                    // moves straight to the next clip.
                    JSONArray jsonArray = new JSONArray(response);
                    AlarmRequest event = new EventPacket(new PushCallback() {
                        @Override
                        public void onSmsSent(List<String> users, String message) {
                            Log.d(TAG, "Adding sms to queue");
                            RenvaTroApplication.getInstance().getSessionId().addSmsList(users, message, true);
                        }

                        @Override
                        public void onSuccess(String queueKey, long serverQueueId, String result) {
                            retryRecording();
                        }

                        @Override
                        public void onFailure(String queueKey, long serverQueueId) {
                            retryRecording();
                        }
                    }, new Date().getTime(), alarm, packetId, RenvaTroApplication.getReaderConfig().getSmartPanicId(), code, AppUtils.getDeviceId(AlarmBackgroundService.this), latitude, longitude, String.valueOf(accuracy), positionMethod, Math.round(AppUtils.getBatteryLevel(AlarmBackgroundService.this)), Math.round(bearing), alarmTypeCode(), fileName, "", "", "", geofenceStatus);
                    pendingSendId = event.getKey();
                    Log.d(TAG, event.getAlternatePayload());

                    PacketQueueManager.getInstance().sendPacket(event, queueId);
                    fileName = null;
                } catch (JSONException ignore) {
                    retryRecording();
                }
            }

            @Override
            public void onFailure(String queueKey, long uploadId) {
                retryRecording();
            }
        }, filePath, "audio/3gpp");

        Log.d(TAG, "audio - " + filePacket.getAlternatePayload());

        PacketQueueManager.getInstance().sendPacket(filePacket, uploadRequestId);

        Log.d("Audio", filePath);
        // Cleared once the packet is queued; the packet was already given the path above.
        filePath = null;
    }

    @Override
    public void onPositionChanged(LocationProvider lp, Double longitude, Double latitude, float accuracy, String src, float bearing, float altitude) {
        // A cancel recorded by a receiver or by onDestroy triggers stopAlarm here, and the
        // position is not reported.
        if (cancelled) {
            stopAlarm();
            return;
        }

        // Locale.US keeps '.' as the decimal separator, so Double.valueOf in updateGeofenceStatus
        // can parse these. For example, -34.6 becomes "-34.6000000".
        this.latitude = String.format(Locale.US, "%.7f", latitude);
        this.longitude = String.format(Locale.US, "%.7f", longitude);
        // Truncated toward zero, so 12.9 becomes "12".
        this.accuracy = String.valueOf ((int)accuracy);
        this.positionMethod = src;
        this.bearing = bearing;

        Intent positionIntent = new Intent("com.renvatro.android.AlertaDelta2.POSITION_UPDATE_BROADCAST");
        positionIntent.putExtra("POSITION_LATITUDE", this.latitude);
        positionIntent.putExtra("POSITION_LONGITUDE", this.longitude);
        positionIntent.putExtra("POSITION_ACCURACY", this.accuracy);
        positionIntent.putExtra("POSITION_METHOD", this.positionMethod);
        positionIntent.putExtra("POSITION_BEARING", this.bearing);
        // Only this app's screens may read the position.
        positionIntent.setPackage(getPackageName());
        sendBroadcast(positionIntent);

        if (firstPosition) {
            firstPosition = false;
        }
        // Every position sends a new alarm event and a new contacts broadcast, so the server is
        // updated for as long as positions keep arriving.
        sendAlarm(longitude, latitude, accuracy, src);
    }


    /**
     * Clears the Flic running flags and tells listeners the alarm ended. It then halts audio, the
     * siren, pending uploads and location polling before sending the restoration. The restoration
     * is also sent from the catch, and stopSelf in finally ends the service whatever happens.
     */
    void stopAlarm() {
        try {
            FlicButtonService.alarmRunning = false;
            Flic2ButtonService.alarmRunning = false;

            Intent intentAlarmFinished = new Intent("ALARM_FINISHED");
            sendBroadcast(intentAlarmFinished);

            cancelAudioTimer();
            stopPlayback();
            PacketQueueManager.getInstance().cancelAllPackets(uploadRequestId);
            cancelLocationTimer();
            if (recorder != null) {
                recorder.stop();
                recorder.release();
            }
            sendRestorationAlarm();
        } catch (Exception ex) {
            sendRestorationAlarm();
        } finally {
            stopSelf();
        }
    }

    /**
     * Sets cancelled first, so pending recording starts are dropped even when there is no user
     * session and nothing is sent. The restoration uses cancelCode instead of code and appends "
     * RESTORATION" to the alarm name, with the same configured-name override as sendAlarm.
     */
    public void sendRestorationAlarm() {
        cancelled = true;
        if (RenvaTroApplication.getServerConfig().getUsername() == null) {
            return;
        }

        String restorationAlarm = alarm + " RESTORATION";

        if (!alarm.equals("") && alarm.equals(AlarmTypes.FIRE) && !RenvaTroApplication.getReaderConfig().getBtnFire().equals("")) {
            restorationAlarm = RenvaTroApplication.getReaderConfig().getBtnFire() + " RESTORATION";
        } else if (!alarm.equals("") && alarm.equals(AlarmTypes.ASSISTANCE) && !RenvaTroApplication.getReaderConfig().getBtnAssistance().equals("")) {
            restorationAlarm = RenvaTroApplication.getReaderConfig().getBtnAssistance() + " RESTORATION";
        }

        updateGeofenceStatus();
        AlarmRequest event = new EventPacket(new PushCallback() {
            @Override
            public void onSmsSent(List<String> users, String message) {
                Log.d(TAG, "Adding sms to queue");
                RenvaTroApplication.getInstance().getSessionId().addSmsList(users, message, true);
            }

            @Override
            public void onSuccess(String queueKey, long serverQueueId, String result) {
                Log.d(TAG, "cancel onSendComplete");
            }

            @Override
            public void onFailure(String queueKey, long serverQueueId) {
                Log.d(TAG, "cancel onSendFailed");
            }
        }, new Date().getTime(), restorationAlarm, packetId, RenvaTroApplication.getReaderConfig().getSmartPanicId(), cancelCode, AppUtils.getDeviceId(AlarmBackgroundService.this), latitude, longitude, accuracy, positionMethod, Math.round(AppUtils.getBatteryLevel(this)), Math.round(bearing), alarmTypeCode(), "", "", "", "", geofenceStatus);

        Log.d(TAG, event.getAlternatePayload());
        PacketQueueManager.getInstance().sendPacket(event, queueId);
    }

    /**
     * Static with a weak reference, so queued messages do not keep a destroyed service alive. A
     * cleared reference drops the message.
     */
    static class LocationHandler extends Handler {
        public final static int LOCATION_CHANGED = 0;
        WeakReference<AlarmBackgroundService> serviceRef;

        public LocationHandler(AlarmBackgroundService service) {
            serviceRef = new WeakReference<AlarmBackgroundService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            AlarmBackgroundService abs = serviceRef.get();

            if (abs == null) {
                return;
            }

            Log.d(TAG, "Start retrieving current location");
            LocationProvider.retrieveCurrentLocation(abs, null);
        }
    }

    static class RecordingHandler extends Handler {
        public final static int STOP_RECORDING = 0;
        public final static int START_RECORDING = 1;

        WeakReference<AlarmBackgroundService> serviceRef;

        public RecordingHandler(AlarmBackgroundService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            AlarmBackgroundService abs = serviceRef.get();

            if (abs == null) {
                return;
            }

            switch (msg.what) {
                case STOP_RECORDING:
                    abs.stopRecording();
                    break;
                case START_RECORDING:
                    if (abs.cancelled) {
                        return;
                    }

                    // pendingSendId is cleared before each new clip.
                    abs.pendingSendId = null;
                    abs.startRecording();
                    break;
            }
        }
    }
}
