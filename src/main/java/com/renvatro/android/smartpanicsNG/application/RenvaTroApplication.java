package com.renvatro.android.smartpanicsNG.application;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.hilt.work.HiltWorkerFactory;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.domain.AlarmData;
import com.renvatro.android.smartpanicsNG.domain.Contact;
import com.renvatro.android.smartpanicsNG.domain.Dealer;
import com.renvatro.android.smartpanicsNG.domain.DelayedEvent;
import com.renvatro.android.smartpanicsNG.domain.DestinationAddress;
import com.renvatro.android.smartpanicsNG.domain.DownloadItem;
import com.renvatro.android.smartpanicsNG.domain.HomeMenuItem;
import com.renvatro.android.smartpanicsNG.domain.Language;
import com.renvatro.android.smartpanicsNG.domain.TimerAlarm;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.receiver.LocationProviderIntentReceiver;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;
import com.renvatro.android.smartpanicsNG.service.impl.BatteryService;
import com.renvatro.android.smartpanicsNG.service.impl.HeartBeatService;
import com.renvatro.android.smartpanicsNG.service.impl.OnMyWayService;
import com.renvatro.android.smartpanicsNG.service.impl.SendPendingEventService;
import com.renvatro.android.smartpanicsNG.service.impl.TrackingNewService;
import com.renvatro.android.smartpanicsNG.service.impl.WorkerTrackingLocation;
import com.renvatro.android.smartpanicsNG.utils.ForegroundBackgroundListener;
import com.renvatro.android.smartpanicsNG.widget.WidgetProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import alarm.AlarmPreferences;
import alarm.AlarmPrefs;
import analytics.AnalyticsTracker;
import api.ApiClient;
import api.GroupApiClient;
import appsettings.AppPreferences;
import flic2.ButtonManager;
import callback.ResponseCallback;
import xf.AlarmTypes;
import common.AlertConfigDownloadTask;
import common.AppConstants;
import utils.AppUtils;
import common.ConnectionFailureCounter;
import common.DownloadListener;
import common.ImageDownloadTask;
import util.QueryBuilder;
import request.LoginCredentials;
import database.DatabaseSQLite;
import devicesettings.DevicePreferences;
import events.TranslationsUpdatedEvent;
import app.executor.JobExecutor;
import geofence.DealerGeofence;
import geofence.Geofence;
import helper.MediaUtils;
import helper.StartupHelper;
import locale.LocalePreferences;
import locale.LocalePrefs;
import logging.DebugLogger;
import app.login.model.LoginResponse;
import app.login.model.ServerConfig;
import notification.NotificationPreferences;
import notification.NotificationPrefs;
import app.packet.EventPacket;
import app.packet.FilePacket;
import app.packet.HybridSendTask;
import app.packet.PacketQueueManager;
import app.packet.SmsQueue;
import app.polls.model.PollsResponse;
import usecase.LoginRequestExecutor;
import request.SecondaryTranslationRequest;
import request.TranslationRequest;
import response.SecondaryTranslationResponse;
import response.TranslationResponse;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import sending.AlarmRequest;
import server.ServerPreferences;
import server.ServerPrefs;
import session.SessionManager;
import session.SessionPreferences;
import startup.StartupInitializer;
import tasks.GeofenceSyncTask;
import tasks.ContactSyncTask;
import tasks.PushTokenUploadTask;
import app.ui.UiThread;
import tracking.TrackingWorkerManager;
import tracking.TrackingPreferences;
import tracking.TrackingPrefs;
import trackingstate.TrackingStatePreferences;
import trackingstate.TrackingStatePrefs;
import update.UpdateChecker;
import update.UpdateListener;
import usersettings.UserPreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;

/**
 * Process-wide application object. It owns the static config holders filled from SQLite and
 * SessionManager at start-up, coordinates tracking, alarm, heartbeat and login flows, and gives
 * WorkManager a Hilt worker factory.
 */
public class RenvaTroApplication extends BaseApplication implements UpdateListener, Configuration.Provider {

    private static RenvaTroApplication instance;
    private SmsQueue alarmEvents;
    private Language language;
    private BitmapDrawable logoDrawable;
    private BitmapDrawable backgroundDrawable;
    private BitmapDrawable alternateDrawable;
    private Bitmap logoBitmap;
    private static ConfigStore configStore;
    private static ReaderConfig readerConfig;
    private static ServerSettings serverSettings;
    private static LoginResponse loginResponse;
    private WeakReference<HomeActivity> homeActivity;
    private WeakReference<ActivityCallback> callbackRef;
    /**
     * Set when this class starts TrackingNewService. It decides whether later commands go out as
     * broadcasts or as service starts.
     */
    private boolean backgroundServiceRunning = false;
    private boolean alarmPending = false;
    private AlarmData pendingAlarm;

    private boolean ready = true;

    HiltWorkerFactory workerConfig;
    ForegroundBackgroundListener foregroundListener;
    FirebaseCrashlytics crashlytics;
    TrackingWorkerManager trackingService;
    boolean active = true;
    public final static Boolean debugFlag = false;

    public interface ActivityCallback {
        void onRefresh();
    }

    private Context appContext;
    public static SensorManager sensorManager;
    public static Sensor accelerometer;
    public static ConnectionFailureCounter eventBus;
    private String token;
    private long lastEventTime = Long.MIN_VALUE;
    /**
     * Threshold for sendAlarmIfThreshold. It is public and mutable, so changing it affects every
     * later count.
     */
    public static int maxAttempts = 4;
    private Dealer dealer = null;
    private boolean batteryServiceRunning = false;
    /**
     * One-shot guard: the location settings prompt is shown at most once per process.
     */
    private boolean locationRequested = true;
    private boolean trackingStarted = false;
    private OneTimeWorkRequest trackingRequest;
    private WorkManager mWorkManager;
    private LifecycleCallbacks lifecycleCallbacks;

    public static String pendingText = "";
    private BroadcastReceiver cancelReceiver;

    /**
     * Quotes and escapes a value as an SQL string literal. String.valueOf turns null into the
     * quoted text "null", not SQL NULL.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Doubles single quotes for use inside a quoted SQL literal and passes null through. Example:
     * O'Brien becomes O''Brien.
     */
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Listener for ConnectionFailureCounter. Once the count reaches maxAttempts (4 by default),
     * every further report at or above it starts another SOS alarm service with a fresh packet id.
     * Counts 4, 5 and 6 therefore give three alarms.
     */
    private void sendAlarmIfThreshold(int attempts) {
        if (attempts >= maxAttempts) {
            startAlarmService(AlarmTypes.SOS, getReaderConfig().getSosAlarmCode(), getReaderConfig().getSosCancelAlarmCode(), PacketQueueManager.getInstance().createQueue(new HybridSendTask("/handler/SmartPanicsAlarmHandler" + QueryBuilder.build(true))), getInstance().nextPacketId());
        }
    }

    /**
     * The action string must stay identical to the one sent by cancelAlarmBroadcast. Receiving it
     * only clears alarmPending; pendingAlarm is kept until the next checkAlarm or
     * showPendingAlarm.
     */
    private void registerCancelReceiver() {
        cancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                alarmPending = false;
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvatro.android.AlertaDelta2.service.impl.CancelAlarmBackgroundService");
        ContextCompat.registerReceiver(this, cancelReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * From API 26, background starts must go through startForegroundService. When the setting is
     * off, the service is stopped and the flag cleared.
     */
    private void startBatteryService() {
        Intent batteryService = new Intent(this, BatteryService.class);
        if (TrackingPrefs.isBatteryServiceEnabled()) {
            batteryServiceRunning = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(batteryService);
            } else {
                startService(batteryService);
            }
        } else {
            stopService(batteryService);
            batteryServiceRunning = false;
        }

    }

    public static ReaderConfig getReaderConfig() {
        return readerConfig;
    }

    public static RenvaTroApplication getInstance() {
        return instance;
    }

    public static ConfigStore getConfig() {
        return configStore;
    }

    public static ServerSettings getServerConfig() {
        return serverSettings;
    }

    /**
     * Reads SessionManager directly, not the cached loginResponse. It expects a stored response
     * with a config.
     */
    public static DealerGeofence getCurrentSettings() {
        LoginResponse loginResponse = SessionManager.getLoginResponse();
        return new DealerGeofence(loginResponse.getConfig().getGeocercaName(), loginResponse.getConfig().getGeocercaDispersion(), loginResponse.getConfig().getGeocercaCoords());
    }

    /**
     * The filter JSON is built by concatenation, with the ids inserted unquoted, so they must be
     * valid JSON literals. Group 7 and account 1203 give
     * [{"property":"GrupoId","value":7},{"property":"CuentaId","value":1203}]. Failures are
     * ignored.
     */
    private void fetchGroupInfo() {
        GroupApiClient.getService().getGroupInfo("[{\"property\":\"GrupoId\",\"value\":" + readerConfig.getGrupoId() + "},{\"property\":\"CuentaId\",\"value\":" + readerConfig.getAccountId() + "}]", new Date().getTime()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable throwable) {

            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Log.i("GetGroupInfo","response: "+response.body().toString());
                    JsonArray rows = response.body().getAsJsonArray("rows");
                    for (int i = 0; i < rows.size(); i++) {
                        JsonObject objectRow = rows.get(i).getAsJsonObject();
                        // If several rows match this device's IMEI, the last one's tel_idKey wins.
                        if(objectRow.has("Imei") && objectRow.get("Imei").getAsString().contentEquals(getConfig().getImei()))
                            SessionManager.setTelIdKey(objectRow.get("tel_idKey").getAsString());
                    }
                }
            }
        });
    }

    /**
     * Re-runs geofence sync only when an earlier attempt set GEOFENCE_PERMISSION_ERROR and
     * background location is now granted. The flag is not cleared here. Static, so it needs
     * onCreate to have set instance.
     */
    public static void requestBackgroundLocationIfDenied() {
        SharedPreferences PREFS = instance.getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
        boolean checkPermission = PREFS.getBoolean("GEOFENCE_PERMISSION_ERROR", false);

        if (checkPermission && ContextCompat.checkSelfPermission(instance, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            GeofenceSyncTask locationRequester = new GeofenceSyncTask();
            locationRequester.start(null);
        }
    }

    private void checkLocationPermission() {

        // Nothing is checked until a server IP is configured.
        if (getServerConfig().getIp() != null) {
            LocationProviderIntentReceiver locationListener = LocationProviderIntentReceiver.create(PacketQueueManager.getInstance()
                    .createQueue(new HybridSendTask("/handler/SmartPanicsAlarmHandler" + QueryBuilder.build(true))));
            // Reads as (neither fine nor coarse granted) or provider disabled, because && binds
            // tighter than ||. The prompt is shown at most once per process.
            if ((ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) || !locationListener.isProviderEnabled(instance))
                if (locationRequested) {
                    locationListener.requestLocationSettings();
                    locationRequested = false;
                }
        }
    }

    /**
     * Lazily loaded from SessionManager once. After that only setLoginResponse replaces it.
     */
    public static LoginResponse getLoginResponse() {
        if (loginResponse == null) {
            loginResponse = SessionManager.getLoginResponse();
        }
        return loginResponse;
    }

    /**
     * Clears the stored home layout and makes all five buttons visible in memory. SessionManager's
     * copies are left as they are.
     */
    public void resetHomeConfiguration() {
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);
        databaseSQLite.deleteAll("home_configuration");
        databaseSQLite.close();

        readerConfig.setSosButtonVisible(1);
        readerConfig.setFireButtonVisible(1);
        readerConfig.setEmergencyButtonVisible(1);
        readerConfig.setOnMyWayButtonVisible(1);
        readerConfig.setIAmHereButtonVisible(1);
    }

    public boolean isBackgroundServiceRunning() {
        Log.d("@-RenvaTroApp", "isBackgroundServiceRunning: " + this.backgroundServiceRunning);
        return this.backgroundServiceRunning;
    }

    public void clearImages() {
        deleteSmallLogoFile();
        loadLogos();
        deleteBackgroundFile();
        setReady(true);
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * Port is reset to "0" rather than null, so string comparisons on the port still work.
     */
    public void resetServerConfig() {
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);
        databaseSQLite.deleteAll("server");
        databaseSQLite.close();

        serverSettings.setIp(null);
        serverSettings.setPort("0");
        serverSettings.setName(null);
        serverSettings.setPhone(null);

    }

    /**
     * True when any of the five home buttons has a non-zero visibility flag.
     */
    public boolean hasPendingEvents() {
        return getReaderConfig().getSosButtonVisible() != 0 ||
                getReaderConfig().getEmergencyButtonVisible() != 0 ||
                getReaderConfig().getFireButtonVisible() != 0 ||
                getReaderConfig().getOnMyWayButtonVisible() != 0 ||
                getReaderConfig().getIAmHereButtonVisible() != 0;
    }

    /**
     * Id-like fields reset to "0" and button texts to "", so readers that do not expect null still
     * work; the codes become null.
     */
    public void resetReaderConfig() {
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);
        databaseSQLite.deleteAll("reader");
        databaseSQLite.close();

        readerConfig.setIp(null);
        readerConfig.setPort("0");
        readerConfig.setEmail(null);
        readerConfig.setMessagePhone(null);
        readerConfig.setCallPhone(null);
        readerConfig.setSosAlarmCode(null);
        readerConfig.setSosCancelAlarmCode(null);
        readerConfig.setAssistanceAlarmCode(null);
        readerConfig.setAssistanceCancelAlarmCode(null);
        readerConfig.setFireAlarmCode(null);
        readerConfig.setFireCancelAlarmCode(null);
        readerConfig.setTestAlarmCode(null);
        readerConfig.setBtnFire("");
        readerConfig.setBtnAssistance("");
        readerConfig.setSosDelayedTimerStartCode(null);
        readerConfig.setSosDelayedTimerCancelCode(null);
        readerConfig.setSosDelayedRestorationCode(null);
        readerConfig.setSosDelayedCode(null);
        readerConfig.setSosDelayedNowCode(null);
        readerConfig.setSosDelayedMinCode(null);
        readerConfig.setAccountId("0");
        readerConfig.setGrupoId(null);
        readerConfig.setEnvioAudioAuto("0");
        readerConfig.setEnvioVideoAuto("0");
        readerConfig.setEnvioImagenAuto("0");
    }

    public int getSmsBackupEnabled() {
        SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.SMS_BACKUP_PREFS, Context.MODE_PRIVATE);
        //Valor por default = DESACTIVADO
        return sharedPreferences.getInt("enabled", 0);
    }

    /**
     * Long.MIN_VALUE marks that no event has happened yet. Every real timestamp compares greater,
     * but now minus this value overflows, so elapsed-time math must check for it first.
     */
    public void resetLastEventTime() {
        setLastEventTime(Long.MIN_VALUE);
    }

    /**
     * Tracking is stopped before its prefs are wiped, so a running tracker does not write stale
     * state back. commit() makes the wipe synchronous.
     */
    public void clearLocalTracking() {
        stopTracking();
        SharedPreferences PREFS = getSharedPreferences("LOCAL_TRACKING", Context.MODE_PRIVATE);
        SharedPreferences.Editor PREFS_EDITOR = PREFS.edit();
        PREFS_EDITOR.clear();
        PREFS_EDITOR.commit();
    }

    /**
     * Rebuilds the in-memory config from SQLite, then from SessionManager. Logos are reloaded
     * first. For the single-row tables (server, configuration, language, reader, alerts, packetid,
     * timerAlarm) the loop overwrites, so the last row wins. The contacts list is cleared and
     * refilled. Finally, pending events are scheduled in 3 minutes, and tracking is restarted
     * unless it is paused.
     */
    public void loadConfigFromDatabase() {
        loadLogosFromFile();

        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);

        Contact contact;
        configStore.getContacts().clear();

        Cursor cursor = databaseSQLite.query("contacts", null, null);

        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                contact = new Contact(cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("number")),
                        cursor.getInt(cursor.getColumnIndex("phoneCall")),
                        cursor.getInt(cursor.getColumnIndex("sms")),
                        cursor.getInt(cursor.getColumnIndex("sosAlarm")),
                        cursor.getInt(cursor.getColumnIndex("fireAlarm")),
                        cursor.getInt(cursor.getColumnIndex("emergencyAlarm")),
                        cursor.getInt(cursor.getColumnIndex("onMyWayAlarm")));
                configStore.getContacts().add(contact);
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed())
            cursor.close();

        // debugFlag is a constant false, so the server table is always read.
        if (!debugFlag) {
            cursor = databaseSQLite.query("server", null, null);

            // Move to first row
            if (cursor.moveToFirst()) {
                do {

                    serverSettings.setIp(cursor.getString(cursor.getColumnIndex("ip")));
                    serverSettings.setPort(String.valueOf(cursor.getInt(cursor.getColumnIndex("port"))));
                    serverSettings.setName(cursor.getString(cursor.getColumnIndex("name")));
                    serverSettings.setPhone(cursor.getString(cursor.getColumnIndex("phone")));

                } while (cursor.moveToNext());
            }

            if (!cursor.isClosed())
                cursor.close();
        }

        cursor = databaseSQLite.query("configuration", null, null);

        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                String pin = cursor.getString(cursor.getColumnIndex("pin"));

                // Normalises the pin column. "true" and "false" are kept, any other non-empty text
                // becomes "true", and an empty string becomes "false". Example: "1234" becomes
                // "true".
                if (pin.equals("false") || pin.equals("true")) {
                    configStore.setPin(pin);
                } else if (!pin.equals("")) {
                    configStore.setPin("true");
                } else {
                    configStore.setPin("false");
                }

                // A zero timer leaves whatever ConfigStore already holds.
                if (cursor.getInt(cursor.getColumnIndex("timer")) != 0) {
                    configStore.setTimer(cursor.getInt(cursor.getColumnIndex("timer")));
                }

                configStore.setBackground(cursor.getInt(cursor.getColumnIndex("background")));
                configStore.setSound(cursor.getInt(cursor.getColumnIndex("sound")));
                configStore.setSosOnPowerButton(cursor.getInt(cursor.getColumnIndex("sosOnPowerButton")));
                configStore.setRepeatSound(cursor.getInt(cursor.getColumnIndex("repeatSound")));
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed())
            cursor.close();

        cursor = databaseSQLite.query("language", null, null);

        // Move to first row
        if (cursor.moveToFirst()) {
            do {

                language = new Language(
                        cursor.getString(cursor.getColumnIndex("language")),
                        cursor.getString(cursor.getColumnIndex("code")));

            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed())
            cursor.close();

        String code;
        // Without a stored language, the device locale's language code is used with an empty
        // display name. It is not written back to the database here.
        if (language != null) {
            code = language.getCode();
        } else {
            String currentLanguage = getResources().getConfiguration().locale.getLanguage();
            language = new Language("", currentLanguage);
            code = language.getCode();
        }
        setLocale(code);

        cursor = databaseSQLite.query("reader", null, null);

        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                readerConfig.setIp(cursor.getString(cursor.getColumnIndex("ip")).trim());
                readerConfig.setPort(String.valueOf(cursor.getInt(cursor.getColumnIndex("port"))));
                readerConfig.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                readerConfig.setMessagePhone(cursor.getString(cursor.getColumnIndex("messagePhone")));
                readerConfig.setCallPhone(cursor.getString(cursor.getColumnIndex("callPhone")));
                readerConfig.setSosAlarmCode(cursor.getString(cursor.getColumnIndex("sosAlarmCode")));
                readerConfig.setSosCancelAlarmCode(cursor.getString(cursor.getColumnIndex("sosCancelAlarmCode")));
                readerConfig.setAssistanceAlarmCode(cursor.getString(cursor.getColumnIndex("assistanceAlarmCode")));
                readerConfig.setAssistanceCancelAlarmCode(cursor.getString(cursor.getColumnIndex("assistanceCancelAlarmCode")));
                readerConfig.setFireAlarmCode(cursor.getString(cursor.getColumnIndex("fireAlarmCode")));
                readerConfig.setFireCancelAlarmCode(cursor.getString(cursor.getColumnIndex("fireCancelAlarmCode")));
                readerConfig.setTestAlarmCode(cursor.getString(cursor.getColumnIndex("testAlarmCode")));
                readerConfig.setBtnFire(cursor.getString(cursor.getColumnIndex("btnFire")));
                readerConfig.setBtnAssistance(cursor.getString(cursor.getColumnIndex("btnAssistance")));
                readerConfig.setSosDelayedTimerStartCode(cursor.getString(cursor.getColumnIndex("sosDelayedTimerStartCode")));
                readerConfig.setSosDelayedTimerCancelCode(cursor.getString(cursor.getColumnIndex("sosDelayedTimerCancelCode")));
                readerConfig.setSosDelayedRestorationCode(cursor.getString(cursor.getColumnIndex("sosDelayedRestorationCode")));
                readerConfig.setSosDelayedCode(cursor.getString(cursor.getColumnIndex("sosDelayedCode")));
                readerConfig.setSosDelayedNowCode(cursor.getString(cursor.getColumnIndex("sosDelayedNowCode")));
                readerConfig.setSosDelayedMinCode(cursor.getString(cursor.getColumnIndex("sosDelayedMinCode")));
                readerConfig.setAccountId(cursor.getString(cursor.getColumnIndex("accountId")));
                readerConfig.setGrupoId(cursor.getString(cursor.getColumnIndex("grupoId")));
                readerConfig.setEnvioAudioAuto(cursor.getString(cursor.getColumnIndex("envioAudioAuto")));
                readerConfig.setEnvioVideoAuto(cursor.getString(cursor.getColumnIndex("envioVideoAuto")));
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed())
            cursor.close();

        cursor = databaseSQLite.query("alerts", null, null);

        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                // A row counts as having alerts only if slot 1 has a name. Slots 1 to 12 are
                // scanned and empty ones skipped, so names in slots 1 and 3 give a two-item list.
                // If slot 1 is empty, later slots are ignored and alerts become null.
                String btn_nombre_1 = cursor.getString(cursor.getColumnIndex("btn_nombre_1"));
                if (btn_nombre_1 != null && !btn_nombre_1.equals("")) {
                    ArrayList<ServerConfig> alerts = new ArrayList<>();
                    for (int i = 1; i <= 12; i++) {
                        String btn_nombre_n = cursor.getString(cursor.getColumnIndex("btn_nombre_" + i));
                        if (btn_nombre_n != null && !btn_nombre_n.equals("")) {
                            ServerConfig alert = new ServerConfig(cursor.getString(cursor.getColumnIndex("btn_nombre_" + i)),
                                                                            cursor.getString(cursor.getColumnIndex("btn_formato_" + i)),
                                                                            cursor.getString(cursor.getColumnIndex("btn_url_" + i)),
                                                                            cursor.getInt(cursor.getColumnIndex("btn_target_" + i)));
                            alerts.add(alert);
                            Log.d("@-RenvaTroApp", "ALERTA URL: " + alert.getUrl());
                        }
                    }
                    Log.d("@-RenvaTroApp", "ALERTAS: " + alerts.toString());
                    readerConfig.setAlerts(alerts);
                } else readerConfig.setAlerts(null);
            } while (cursor.moveToNext());
        } else {
            readerConfig.setAlerts(null);
        }

        if (!cursor.isClosed())
            cursor.close();

        cursor = databaseSQLite.query("packetid", null, null);

        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                configStore.setPacketId(cursor.getInt(cursor.getColumnIndex("packetid")));
            } while (cursor.moveToNext());
        }


        if (!cursor.isClosed())
            cursor.close();

        cursor = databaseSQLite.query("timerAlarm", null, null);

        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                configStore.setTimerAlarm(new TimerAlarm(
                        cursor.getInt(cursor.getColumnIndex("time")),
                        cursor.getString(cursor.getColumnIndex("sound")),
                        cursor.getInt(cursor.getColumnIndex("background"))));
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed())
            cursor.close();

        // Dealer geofences are appended to ConfigStore without clearing it first.
        cursor = databaseSQLite.query("geocercaDealer", null, null);
        if (cursor.moveToFirst()) {
            do {
                String coords = cursor.getString(cursor.getColumnIndex("geocercaCoords"));
                String name = cursor.getString(cursor.getColumnIndex("geocercaName"));
                int bufferDistance = cursor.getInt(cursor.getColumnIndex("geocercaDispersion"));

                configStore.addDealerGeofence(name, bufferDistance, coords);
            } while (cursor.moveToNext());
        }

        // Button visibility comes from SessionManager. The home_configuration table is not read
        // here.
        readerConfig.setSosButtonVisible(SessionManager.getSosButtonVisible());
        readerConfig.setEmergencyButtonVisible(SessionManager.getEmergencyButtonVisible());
        readerConfig.setFireButtonVisible(SessionManager.getFireButtonVisible());
        readerConfig.setOnMyWayButtonVisible(SessionManager.getOnMyWayButtonVisible());
        readerConfig.setIAmHereButtonVisible(SessionManager.getIAmHereButtonVisible());

        readerConfig.setHomeTitle(SessionManager.getHomeTitle());
        readerConfig.setSosButtonText(SessionManager.getSosButtonText());
        readerConfig.setFireButtonText(SessionManager.getFireButtonText());
        readerConfig.setEmergencyButtonText(SessionManager.getEmergencyButtonText());
        readerConfig.setOnMyWayButtonText(SessionManager.getOnMyWayButtonText());
        readerConfig.setIAmHereButtonText(SessionManager.getIAmHereButtonText());
        readerConfig.setHomeSubtitle(SessionManager.getHomeSubtitle());

        readerConfig.setAlarmButtonColor(SessionManager.getAlarmButtonColor());
        readerConfig.setAlertsEnabled(SessionManager.getAlertsEnabled());
        readerConfig.setTrackingInterval(SessionManager.getTrackingInterval());
        readerConfig.setTrackingMode(SessionManager.getTrackingMode());

        readerConfig.setTrackingAccuracy(SessionManager.getTrackingAccuracy());
        readerConfig.setTrackingDistance(SessionManager.getTrackingDistance());

        readerConfig.setTrackingSendInterval(SessionManager.getTrackingSendInterval());

        readerConfig.setTrackingBatteryLevel(SessionManager.getTrackingBatteryLevel());
        // The siren settings are read back from the stored login answer.
        if (getLoginResponse() != null && getLoginResponse().getConfig() != null) {
            readerConfig.setSirenEnabled(getLoginResponse().getConfig().getSirenEnabled());
            readerConfig.setSirenIntervalMinutes(getLoginResponse().getConfig().getSirenIntervalMinutes());
        }

        readerConfig.setOnMyWayTextColor(SessionManager.getOnMyWayTextColor());
        readerConfig.setOnMyWayButtonColor(SessionManager.getOnMyWayButtonColor());
        readerConfig.setOnMyWayPanelColor(SessionManager.getOnMyWayPanelColor());

        readerConfig.setAnyControlColor(SessionManager.getAnyControlColor());

        readerConfig.setCancelButtonColor(SessionManager.getCancelButtonColor());
        readerConfig.setCancelButtonText(SessionManager.getCancelButtonText());

        readerConfig.setButtonsContainerColor(SessionManager.getButtonsContainerColor());

        readerConfig.setGroupAlertsColor(SessionManager.getGroupAlertsColor());
        readerConfig.setGroupAlertsTextColor(SessionManager.getGroupAlertsTextColor());

        readerConfig.setIAmHereButtonColor(SessionManager.getIAmHereButtonColor());
        readerConfig.setOnTheWayHomeButtonColor(SessionManager.getOnTheWayHomeButtonColor());

        readerConfig.setSideMenuButtonColor(SessionManager.getSideMenuButtonColor());

        readerConfig.setWindowButtonColor(SessionManager.getWindowButtonColor());

        readerConfig.setEmergencyCallButtonsColor(SessionManager.getEmergencyCallButtonsColor());

        readerConfig.setTranslation(SessionManager.getTranslation());

        readerConfig.setSecondaryTranslation(SessionManager.getSecondaryTranslation());

        databaseSQLite.close();

        // Pending events are retried 3 minutes after start-up or reload.
        scheduleSendPendingEvents(3);

        //Start tracking if needed
        if (!TrackingStatePrefs.isTrackingPaused()) {
            updatePowerButtonService();
            updateTrackingService();
        }
    }


    /**
     * Despite the name, nothing is loaded. It forgets the logo bitmap and deletes the alternate
     * logo file.
     */
    public void loadLogos() {
        logoBitmap = null;

        File file = new File(AppConstants.ALTERNATE_LOGO_PATH);
        if (file.exists()){
            file.delete();
        }
        setReady(true);
    }

    /**
     * All four images are reset to null first, so a missing or undecodable file never leaves a
     * stale image. OutOfMemoryError is caught too, so an oversized file just means no image.
     */
    public void loadLogosFromFile() {
        backgroundDrawable = null;
        alternateDrawable = null;
        logoBitmap = null;
        logoDrawable = null;

        File file;
        try {
            file = new File(AppConstants.BACKGROUND_PATH);

            // check if file exists
            if (file.exists()) {
                // The background file is decoded twice into two separate drawables, so the two
                // never share one bitmap. A null bitmap means the file did not decode and is
                // treated as absent.
                backgroundDrawable = new BitmapDrawable(this.getResources(), new BufferedInputStream(new FileInputStream(file)));
                if (backgroundDrawable.getBitmap() == null) {
                    backgroundDrawable = null;
                }

                alternateDrawable = new BitmapDrawable(this.getResources(), new BufferedInputStream(new FileInputStream(file)));
                if (alternateDrawable.getBitmap() == null) {
                    alternateDrawable = null;
                }
            }

        } catch (Exception | OutOfMemoryError | ExceptionInInitializerError e) {
            backgroundDrawable = null;
            alternateDrawable = null;
        }

        // Logo by default
        logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_alarm_dialog);

        try {
            file = new File(AppConstants.ALTERNATE_LOGO_PATH);

            // check if file exists
            if (file.exists())
                logoBitmap = BitmapFactory.decodeStream(new BufferedInputStream(new FileInputStream(file)));
        } catch (Exception | OutOfMemoryError | ExceptionInInitializerError e) {
            e.printStackTrace();
        }

        // The button logo is only loaded when there is no background image.
        if (backgroundDrawable == null) {
            try {
                file = new File(AppConstants.LOGO_BUTTON_PATH);

                // check if file exists
                if (file.exists()) {
                    logoDrawable = new BitmapDrawable(this.getResources(), new BufferedInputStream(new FileInputStream(file)));
                    if (logoDrawable.getBitmap() == null) {
                        logoDrawable = null;
                    }
                }
            } catch (Exception | OutOfMemoryError | ExceptionInInitializerError e) {
                logoDrawable = null;
            }
        }
    }

    /**
     * The sequence counter also lives in CONFIGURATION_PREFS, so after this call nextSequence
     * starts again at 1. Tracking is stopped first.
     */
    public void resetConfigurationPrefs() {
        stopTracking();
        SharedPreferences PREFS = getSharedPreferences(AppConstants.CONFIGURATION_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor PREFS_EDITOR = PREFS.edit();
        PREFS_EDITOR.clear();
        PREFS_EDITOR.commit();
    }

    /**
     * Opens an alarm only once: it needs the app in the foreground, the pending flag and the data,
     * and it clears both afterwards. FLAG_ACTIVITY_NEW_TASK is required because the start comes
     * from the application context.
     */
    public void showPendingAlarm() {
        if (foregroundListener.isInForeground() && alarmPending && pendingAlarm != null) {
            AlarmPrefs.setLastAlarm(pendingAlarm.getAlarm());
            Intent alarmIntent = new Intent(this, MapAlarmsActivity.class);
            alarmIntent.putExtra("code", pendingAlarm.getCode());
            alarmIntent.putExtra("cancelCode", pendingAlarm.getCancelCode());
            alarmIntent.putExtra("alarm", pendingAlarm.getAlarm());
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(alarmIntent);
            alarmPending = false;
            pendingAlarm = null;
        }
    }

    /**
     * Removes the database row and the first in-memory contact with the same id. Ids are expected
     * to be unique.
     */
    public void removeContact(int contactId) {
        DatabaseSQLite db = new DatabaseSQLite(instance);
        db.delete("contacts", "_id", String.valueOf(contactId));
        db.close();

        for (int i = 0; i < configStore.getContacts().size(); i++) {
            if (((Contact) configStore.getContacts().get(i)).getId() == contactId) {
                configStore.getContacts().remove(configStore.getContacts().get(i));
                break;
            }
        }
    }

    public void updateWidget() {
        Intent intent = new Intent(this, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplicationContext())
                .getAppWidgetIds(new ComponentName(getApplicationContext(), WidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    public void deleteDestinationAddress(int id) {
        DatabaseSQLite db = new DatabaseSQLite(instance);
        db.delete("destination_address", "_id", String.valueOf(id));
    }

    public void deleteDelayedEvent(String _id) {
        DatabaseSQLite db = new DatabaseSQLite(instance);
        db.delete("delayed_events_queue", "_id", String.valueOf(_id));
        db.close();
    }

    /**
     * Logs in only when ServerPrefs holds a server URL; an empty URL returns without any callback.
     * A response without a SmartPanic account wipes all local data and asks the user to
     * acknowledge. Any other success stores the response and restarts the dependent work.
     */
    public void login() {
        ServerPreferences.init(this);
        final String server = ServerPrefs.getServerUrl();
        if (!server.isEmpty()) {

            ResponseCallback<LoginResponse> listener = new ResponseCallback<LoginResponse>() {
                @Override
                public void onComplete() {}

                @Override
                public void onSuccess(LoginResponse loginResponse) {
                    if(loginResponse.getSmartPanic() == null) {
                        DebugLogger logger = new DebugLogger();
                        logger.log(getResources().getString(R.string.no_account));
                        Toast.makeText(RenvaTroApplication.instance, getResources().getString(R.string.no_account), Toast.LENGTH_LONG).show();
                        MediaUtils mediaUtils = new MediaUtils(getApplicationContext());
                        mediaUtils.stopAll();
                        getInstance().clearAllApplicationData();
                        // The dialog needs a screen's window: it is shown on the home screen, from
                        // which this login comes.
                        AlertDialog.Builder alt_bld = new AlertDialog.Builder(HomeActivity.isRunning ? homeActivity.get() : instance);
                        alt_bld.setMessage(R.string.nak_message);
                        alt_bld.setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent("com.renvatro.android.AlertaDelta2.NAK_BROADCAST");
                                        sendBroadcast(intent);
                                    }
                                });

                        // Without the home screen the dialog is built on the application context,
                        // where showing it throws. The failure is only printed, and then the NAK
                        // broadcast from the accept button is never sent.
                        try {
                            Dialog alert = alt_bld.create();
                            alert.setCanceledOnTouchOutside(false);
                            alert.show();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Subscribers receive the response before setLoginResponse has saved it.
                        // They must take what they need from the event, not from stored config.
                        EventBus.getDefault().post(loginResponse);
                        setLoginResponse(loginResponse, false);
                        downloadImages(null);
                        updateTrackingService();
                        new ContactSyncTask().start(null);
                        new PushTokenUploadTask().start(null);
                        new GeofenceSyncTask().start(null);
                        scheduleHeartBeat(0);
                        Intent intent = new Intent("NOTIFICATION_FILTER");
                        intent.putExtra("showBadge", false);
                        sendBroadcast(intent);
                        // Runs after setLoginResponse, because it reads the group and account ids
                        // parsed there.
                        fetchGroupInfo();
                        DebugLogger logger = new DebugLogger();
                        logger.log("Login success from App");
                    }


                }

                @Override
                public void onError(Throwable error) {
                    DebugLogger logger = new DebugLogger();
                    logger.log("Unable to connect to the server, contact your provider.");
                    // With 0 minutes the heartbeat fires now, unless an earlier future heartbeat
                    // is already stored. In that case the stored time is kept.
                    getInstance().scheduleHeartBeat(0);
                }
            };

            LoginRequestExecutor loginExecutor = new LoginRequestExecutor(JobExecutor.getInstance(), UiThread.getInstance());
            loginExecutor.setCredentials(new LoginCredentials(ServerPrefs.getUsername(), ServerPrefs.getPassword()));
            loginExecutor.execute(listener);
        }
    }

    /**
     * Keeps a single heartbeat alarm. The PendingIntent always uses request code 0 and the same
     * component, so each set() replaces the previous one. If the stored NEXT_ATTEMPT is still in
     * the future, the alarm is re-armed at that time and minutes is ignored. Example: stored
     * 10:05, now 10:00, minutes 0, so the alarm stays at 10:05.
     */
    public void scheduleHeartBeat(int minutes) {
        Log.d("@-RenvaTroApp", "scheduleHeartBeat -  ingreso");
        long currentTime = Calendar.getInstance().getTimeInMillis();
        Intent alarmIntent = new Intent(this, HeartBeatService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        // cancelHeartBeat stores 0. After a cancel this branch is always taken and a fresh time is
        // computed.
        if (currentTime > getNextHeartBeat()) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, minutes);
            long nextHeartBeat = calendar.getTimeInMillis();

            manager.set(AlarmManager.RTC_WAKEUP, nextHeartBeat, pendingIntent);
            setNextHeartBeat(nextHeartBeat);

            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy hh:mm:ss", Locale.US);
            Log.d("@-RenvaTroApp", "scheduleHeartBeat - " + format.format(new Date(currentTime)) + " | " + format.format(new Date(nextHeartBeat)));
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, getNextHeartBeat(), pendingIntent);
        }
    }

    public void changeServerUrl(String serverUrl) {
        String oldServerUrl = getServerConfig().getIp();
        String oldPort = getServerConfig().getPort();
        String newServerUrl = null;
        String port = "80";

        if (serverUrl.contains("http") || serverUrl.contains("https")) {
            String[] serverArray = serverUrl.split(":");
            newServerUrl = serverArray[0] + ":" + serverArray[1];
            if (serverArray.length > 2) {
                port = serverArray[2].replaceAll(" ", "");
                if (port.isEmpty()) {
                    port = "80";
                }
            } else {
                if (serverArray[0].equals("https"))
                    port = "443";
                else if (!serverArray[0].equals("http")) {
                    newServerUrl = null;
                }
            }
        } else {
            if(serverUrl.contains(":")) {
                String[] serverArray = serverUrl.split(":");
                newServerUrl = "http://" + serverArray[0];
                port = serverArray[1].replaceAll(" ", "");
            } else {
                newServerUrl = "http://" + serverUrl;
            }
        }

        // No change is made while no server IP is stored. After resetServerConfig this method
        // therefore does nothing until saveServerConfig runs again.
        if (newServerUrl != null && port != null && oldServerUrl != null && (!oldServerUrl.equals(newServerUrl) || !oldPort.equals(port))) {
            Log.d("@-RenvaTroApp", "Cambiando a: " + newServerUrl + ":" + port);
            getServerConfig().setPort(port);
            getServerConfig().setIp(newServerUrl);
            ServerPrefs.setServerUrl(newServerUrl);
            ServerPrefs.setServerPort(port);

            // The API clients are rebuilt so later calls use the new base URL and port.
            ApiClient.reset();
            GroupApiClient.reset();

            if (getServerConfig().getIp() != null) {
                Log.d("@-RenvaTroApp", "Login to: " + getServerConfig().getIp() + ":" + getServerConfig().getPort());
                ResponseCallback<LoginResponse> listener = new ResponseCallback<LoginResponse>() {
                    @Override
                    public void onComplete() {}

                    @Override
                    public void onSuccess(LoginResponse loginResponse) {
                        if(loginResponse.getSmartPanic() == null) {
                            DebugLogger logger = new DebugLogger();
                            logger.log(getResources().getString(R.string.no_account));
                            Toast.makeText(RenvaTroApplication.instance, getResources().getString(R.string.no_account), Toast.LENGTH_LONG).show();
                            MediaUtils mediaUtils = new MediaUtils(getApplicationContext());
                            mediaUtils.stopAll();
                            getInstance().clearAllApplicationData();
                            AlertDialog.Builder alt_bld = new AlertDialog.Builder(HomeActivity.isRunning ? homeActivity.get() : instance);
                            alt_bld.setMessage(R.string.nak_message);
                            alt_bld.setCancelable(false)
                                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent("com.renvatro.android.AlertaDelta2.NAK_BROADCAST");
                                            sendBroadcast(intent);
                                        }
                                    });

                            try {
                                Dialog alert = alt_bld.create();
                                alert.setCanceledOnTouchOutside(false);
                                alert.show();
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            setLoginResponse(loginResponse, false);
                            fetchGroupInfo();
                            downloadImages(null);
                            updateTrackingService();
                            new ContactSyncTask().start(null);
                            new PushTokenUploadTask().start(null);
                            new GeofenceSyncTask().start(null);
                            scheduleHeartBeat(0);
                            Intent intent = new Intent("NOTIFICATION_FILTER");
                            intent.putExtra("showBadge", false);
                            sendBroadcast(intent);
                            DebugLogger logger = new DebugLogger();
                            logger.log("Login success from App");
                        }

                    }

                    @Override
                    public void onError(Throwable error) {
                        DebugLogger logger = new DebugLogger();
                        logger.log("Unable to connect to the server, contact your provider.");
                        getInstance().scheduleHeartBeat(0);
                    }
                };


                LoginRequestExecutor loginExecutor = new LoginRequestExecutor(JobExecutor.getInstance(), UiThread.getInstance());
                // Credentials come from ServerSettings here, while login() takes them from
                // ServerPrefs.
                loginExecutor.setCredentials(new LoginCredentials(getServerConfig().getUsername(), getServerConfig().getPassword()));
                loginExecutor.execute(listener);
            }
        }
    }

    /**
     * Request code 0 matches the heartbeat, but the different target service keeps the two
     * PendingIntents separate. Calling again replaces the earlier pending run.
     */
    public void scheduleSendPendingEvents(int minutes) {
        Intent alarmIntent = new Intent(this, SendPendingEventService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);

        AlarmManager manager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    //Download all images
    public void downloadImages(DownloadListener callback) {
        // The image base URL is trimmed. These downloads require getImagesUrl() to be non-null.
        DownloadItem imageLogoBtn = new DownloadItem("", AppConstants.LOGO_BUTTON_PATH, getReaderConfig().getImagesUrl().trim() + AppConstants.LOGO_BUTTON_URL, 0);
        DownloadItem imageBackground = new DownloadItem("", AppConstants.BACKGROUND_PATH, getReaderConfig().getImagesUrl().trim() + AppUtils.formatPath(AppConstants.BACKGROUND_URL), 1);
        DownloadItem imageAlternate = new DownloadItem("", AppConstants.ALTERNATE_LOGO_PATH, getReaderConfig().getImagesUrl().trim() + AppUtils.formatPath(AppConstants.ALTERNATE_LOGO_URL), 1);

        try {
            ImageDownloadTask task = new ImageDownloadTask(callback);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageLogoBtn, imageBackground, imageAlternate);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * The configuration table holds a single row: it is inserted when the table is empty and
     * updated otherwise. Quotes in the pin are doubled for SQL, while the in-memory copy keeps the
     * raw pin.
     */
    public void saveConfiguration(String pin, int timer, int background, int sound, int powerBtn, int repeat) {
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);
        if (DatabaseUtils.queryNumEntries(databaseSQLite.getDatabase(), "configuration") == 0) {
            databaseSQLite.insert("configuration", "pin, timer, background, sound, sosOnPowerButton, repeatSound",
                    "'" + pin.replace("'", "''") + "',"
                            + "'" + timer + "',"
                            + "'" + background + "',"
                            + "'" + sound + "',"
                            + "'" + powerBtn + "',"
                            + "'" + repeat + "'");
        } else {
            List<String> fields = new ArrayList<String>();
            fields.add("pin");
            fields.add("timer");
            fields.add("background");
            fields.add("sound");
            fields.add("sosOnPowerButton");
            fields.add("repeatSound");

            List<String> values = new ArrayList<String>();
            values.add(pin.replace("'", "''"));
            values.add(String.valueOf(timer));
            values.add(String.valueOf(background));
            values.add(String.valueOf(sound));
            values.add(String.valueOf(powerBtn));
            values.add(String.valueOf(repeat));

            databaseSQLite.update("configuration", fields, values);

        }
        databaseSQLite.close();

        configStore.setPin(pin);
        configStore.setTimer(timer);
        configStore.setBackground(background);
        configStore.setSound(sound);
        configStore.setSosOnPowerButton(powerBtn);
        configStore.setRepeatSound(repeat);
    }

    /**
     * phoneCall and sms are always written as 0. The in-memory entry is replaced by the given
     * object, and the list is re-sorted by id, because remove-then-add moves the entry to the end.
     */
    public void updateContact(Contact contact) {
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);
        List<String> fields = new ArrayList<String>();
        List<Integer> values = new ArrayList<Integer>();

        fields.add("phoneCall");
        fields.add("sms");
        fields.add("sosAlarm");
        fields.add("fireAlarm");
        fields.add("emergencyAlarm");
        fields.add("onMyWayAlarm");

        values.add(0);
        values.add(0);
        values.add(contact.getSosAlarm());
        values.add(contact.getFireAlarm());
        values.add(contact.getEmergencyAlarm());
        values.add(contact.getOnMyWayAlarm());

        databaseSQLite.updateIntsById("contacts", String.valueOf(contact.getId()), fields, values);
        databaseSQLite.close();

        for (int i = 0; i < configStore.getContacts().size(); i++) {
            if (((Contact) configStore.getContacts().get(i)).getId() == contact.getId()) {
                configStore.getContacts().remove(i);
                configStore.getContacts().add(contact);
                break;
            }
        }

        Collections.sort(configStore.getContacts(), new Comparator<Contact>() {
            @Override
            public int compare(Contact u1, Contact u2) {
                // Subtraction cannot overflow while ids stay non-negative ints.
                return u1.getId() - u2.getId();
            }
        });
    }

    public void saveAwccUserId(long userId) {
        SharedPreferences PREFS = getSharedPreferences("AWCC", Context.MODE_PRIVATE);
        SharedPreferences.Editor PREFS_EDITOR = PREFS.edit();
        PREFS_EDITOR.putLong("AWCC_USER_ID", userId);
        PREFS_EDITOR.apply();
    }

    public void saveDestination(DestinationAddress destinationAddress) {
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);
        List<String> fields = new ArrayList<String>();
        List<String> values = new ArrayList<String>();

        fields.add("name");
        fields.add("latitude");
        fields.add("longitude");
        fields.add("address");

        values.add(destinationAddress.getName().replace("'", "''"));
        values.add(String.valueOf(destinationAddress.getLatitude()));
        values.add(String.valueOf(destinationAddress.getLongitude()));
        values.add(destinationAddress.getDescription().replace("'", "''"));

        databaseSQLite.updateById("destination_address", String.valueOf(destinationAddress.getId()), fields, values);
    }

    public void saveAwccToken(String awccToken) {
        SharedPreferences PREFS = getSharedPreferences("AWCC", Context.MODE_PRIVATE);
        SharedPreferences.Editor PREFS_EDITOR = PREFS.edit();
        PREFS_EDITOR.putString("AWCC_USER_TOKEN", awccToken);
        PREFS_EDITOR.apply();
    }

    /**
     * Only ultimoRecibido is updated, for the row with the given id.
     */
    public void updateGeofenceTimestamp(String id, Geofence selectedGeo) {
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);

        List<String> fields = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        fields.add("ultimoRecibido");
        values.add(selectedGeo.getUltimoRecibido());

        databaseSQLite.updateById("geocerca", id, fields, values);
        databaseSQLite.close();
    }

    public void setBackgroundServiceRunning(boolean isRunning) {
        Log.d("@-RenvaTroApp", "setBackgroundServiceRunning: " + isRunning);
        this.backgroundServiceRunning = isRunning;
    }

    public void setCallback(ActivityCallback callback) {
        callbackRef = new WeakReference<>(callback);
    }

    public void setAppContext(Context context) {
        appContext = context;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setEventsProcessed(boolean areProcessed) {
        SharedPreferences PREFS = getSharedPreferences("EVENTS", Context.MODE_PRIVATE);
        SharedPreferences.Editor PREFS_EDITOR = PREFS.edit();
        PREFS_EDITOR.putBoolean("EVENTS_PROCESSED", areProcessed);
        PREFS_EDITOR.commit();
    }

    public long getAwccUserId() {
        SharedPreferences PREFS = getSharedPreferences("AWCC", Context.MODE_PRIVATE);
        long userId = PREFS.getLong("AWCC_USER_ID", 0);
        return userId;
    }

    /**
     * Replaces all geofences: a table wipe followed by one insert per item. An empty list leaves
     * the table empty. radio and enabled are inserted as bare numbers.
     */
    public void saveGeofences(ArrayList<Geofence> geocercas) {
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);

        //Limpiar geocercas antiguas
        databaseSQLite.deleteAll("geocerca");

        for (Geofence selectedGeo : geocercas) {
            databaseSQLite.insert("geocerca", "_id, nombre, latitud,  longitud, radio, enabled, tipo, ultimoRecibido",
                    sqlLiteral(selectedGeo.getId()) + ","
                            + "'" + selectedGeo.getNombre().replace("'", "''") + "',"
                            + "'" + selectedGeo.getLatitud() + "',"
                            + "'" + selectedGeo.getLongitud() + "',"
                            + selectedGeo.getRadio() + ","
                            + selectedGeo.getEnabled() + ","
                            + sqlLiteral(selectedGeo.getGeoType()) + ","
                            + sqlLiteral(selectedGeo.getUltimoRecibido()));

        }

        databaseSQLite.close();
    }

    public String getAwccToken() {
        SharedPreferences PREFS = getSharedPreferences("AWCC", Context.MODE_PRIVATE);
        String token = PREFS.getString("AWCC_USER_TOKEN", "");
        return token;
    }

    /**
     * commit() is synchronous, so the next getNextHeartBeat sees the new value at once.
     */
    public void setNextHeartBeat(long nextHeartBeat) {
        SharedPreferences PREFS = getSharedPreferences("HEART_BEAT", Context.MODE_PRIVATE);
        SharedPreferences.Editor PREFS_EDITOR = PREFS.edit();
        PREFS_EDITOR.putLong("NEXT_ATTEMPT", nextHeartBeat);
        PREFS_EDITOR.commit();
    }

    public BitmapDrawable getBackgroundDrawable() {
        return backgroundDrawable;
    }

    public void setParameterNotificationUnread(boolean parameterNotificationUnread) {
        SharedPreferences PREFS = getSharedPreferences("PARAMETER_NOTIFICATIONS", Context.MODE_PRIVATE);
        SharedPreferences.Editor PREFS_EDITOR = PREFS.edit();
        PREFS_EDITOR.putBoolean("PARAMETER_HERE_NOTIFICATION_UNREAD", parameterNotificationUnread);
        PREFS_EDITOR.commit();
    }

    public BitmapDrawable getLogoDrawable() {
        return logoDrawable;
    }

    /**
     * home_configuration keeps a single row: it is inserted the first time and updated afterwards.
     * The widget is refreshed at the end so it shows the new buttons.
     */
    public void saveHomeConfiguration(int sosButtonVisible, int fireButtonVisible, int emergencyButtonVisible, int onMyWayButtonVisible, int iAmHereButtonVisible) {
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);
        Cursor cursor = databaseSQLite.query("home_configuration", null, null);
        if (!cursor.moveToFirst()) {
            databaseSQLite.insert("home_configuration", "sosButtonVisible, fireButtonVisible, emergencyButtonVisible, onMyWayButtonVisible, iAmHereButtonVisible",
                    "'" + sosButtonVisible + "',"
                            + "'" + fireButtonVisible + "',"
                            + "'" + emergencyButtonVisible + "',"
                            + "'" + onMyWayButtonVisible + "',"
                            + "'" + iAmHereButtonVisible + "'");
        } else {
            List<String> fields = new ArrayList<String>();
            fields.add("sosButtonVisible");
            fields.add("fireButtonVisible");
            fields.add("emergencyButtonVisible");
            fields.add("onMyWayButtonVisible");
            fields.add("iAmHereButtonVisible");

            List<String> values = new ArrayList<String>();
            values.add(String.valueOf(sosButtonVisible));
            values.add(String.valueOf(fireButtonVisible));
            values.add(String.valueOf(emergencyButtonVisible));
            values.add(String.valueOf(onMyWayButtonVisible));
            values.add(String.valueOf(iAmHereButtonVisible));

            databaseSQLite.update("home_configuration", fields, values);
        }

        databaseSQLite.close();
        cursor.close();

        updateWidget();

    }

    /**
     * setCallback must be called first. The result is null once the callback has been
     * garbage-collected.
     */
    public ActivityCallback getCallback() {
        return callbackRef.get();
    }

    /**
     * Single-row server table: insert when empty, update otherwise. name must be non-null because
     * its quotes are doubled directly.
     */
    public void saveServerConfig(String ip, String port, String name, String phone) {
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);
        if (DatabaseUtils.queryNumEntries(databaseSQLite.getDatabase(), "server") == 0) {
            databaseSQLite.insert("server", "ip, port, name, phone",
                    sqlLiteral(ip) + ","
                            + sqlLiteral(port) + ","
                            + "'" + name.replace("'", "''") + "',"
                            + sqlLiteral(phone));
        } else {
            databaseSQLite = new DatabaseSQLite(instance);
            List<String> fields = new ArrayList<String>();
            fields.add("ip");
            fields.add("port");
            fields.add("name");
            fields.add("phone");

            List<String> values = new ArrayList<String>();
            values.add(escapeQuotes(ip));
            values.add(escapeQuotes(port));
            values.add(name.replace("'", "''"));
            values.add(escapeQuotes(phone));

            databaseSQLite.update("server", fields, values);
        }

        databaseSQLite.close();
        serverSettings.setIp(ip);
        serverSettings.setPort(port);
        serverSettings.setName(name);
        serverSettings.setPhone(phone);
    }

    @Override
    public void onUpdateStatus(UpdateChecker.UpdateStatus status) {
        switch (status) {
            case LATEST:
                Log.d("@-RenvaTroApp", "latest version");
                break;
            default:
                break;
        }
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Writes the single reader row (insert when the table is empty, else update) and then rebuilds
     * the alerts row. The insert path quotes and escapes each value with sqlLiteral; the update
     * path only doubles quotes.
     */
    public void saveReaderConfig(String ip, String port, String messagePhone, String callPhone, String email,
                                 String sosAlarmCode, String sosCancelAlarmCode, String assistanceAlarmCode, String assistanceCancelAlarmCode,
                                 String fireAlarmCode, String fireCancelAlarmCode, String testAlarmCode, String btnFire, String btnAssistance,
                                 String sosDelayedTimerStartCode, String sosDelayedTimerCancelCode, String sosDelayedRestorationCode,
                                 String sosDelayedCode, String sosDelayedNowCode, String sosDelayedMinCode, String accountId,
                                 String grupoId, int envioAudioAuto, int envioVideoAuto, ArrayList<ServerConfig> alerts) {
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);
        if (DatabaseUtils.queryNumEntries(databaseSQLite.getDatabase(), "reader") == 0) {
            databaseSQLite.insert("reader", "ip, port, messagePhone, callPhone, email, sosAlarmCode, sosCancelAlarmCode," +
                            "assistanceAlarmCode, assistanceCancelAlarmCode, fireAlarmCode, fireCancelAlarmCode, testAlarmCode, " +
                            "btnFire, btnAssistance, sosDelayedTimerStartCode, sosDelayedTimerCancelCode, sosDelayedRestorationCode, " +
                            "sosDelayedCode,sosDelayedNowCode, sosDelayedMinCode, accountId, grupoId, envioAudioAuto, envioVideoAuto",
                    sqlLiteral(ip) + ","
                            + sqlLiteral(port) + ","
                            + sqlLiteral(messagePhone) + ","
                            + sqlLiteral(callPhone) + ","
                            + sqlLiteral(email) + ","
                            + sqlLiteral(sosAlarmCode) + ","
                            + sqlLiteral(sosCancelAlarmCode) + ","
                            + sqlLiteral(assistanceAlarmCode) + ","
                            + sqlLiteral(assistanceCancelAlarmCode) + ","
                            + sqlLiteral(fireAlarmCode) + ","
                            + sqlLiteral(fireCancelAlarmCode) + ","
                            + sqlLiteral(testAlarmCode) + ","
                            + sqlLiteral(btnFire) + ","
                            + sqlLiteral(btnAssistance) + ","
                            + sqlLiteral(sosDelayedTimerStartCode) + ","
                            + sqlLiteral(sosDelayedTimerCancelCode) + ","
                            + sqlLiteral(sosDelayedRestorationCode) + ","
                            + sqlLiteral(sosDelayedCode) + ","
                            + sqlLiteral(sosDelayedNowCode) + ","
                            + sqlLiteral(sosDelayedMinCode) + ","
                            + sqlLiteral(accountId) + ","
                            + sqlLiteral(grupoId) + ","
                            + sqlLiteral(envioAudioAuto) + ","
                            + sqlLiteral(envioVideoAuto));

            databaseSQLite.close();
        } else {
            List<String> fields = new ArrayList<String>();
            fields.add("ip");
            fields.add("port");
            fields.add("messagePhone");
            fields.add("callPhone");
            fields.add("email");
            fields.add("sosAlarmCode");
            fields.add("sosCancelAlarmCode");
            fields.add("assistanceAlarmCode");
            fields.add("assistanceCancelAlarmCode");
            fields.add("fireAlarmCode");
            fields.add("fireCancelAlarmCode");
            fields.add("testAlarmCode");
            fields.add("btnFire");
            fields.add("btnAssistance");
            fields.add("sosDelayedTimerStartCode");
            fields.add("sosDelayedTimerCancelCode");
            fields.add("sosDelayedRestorationCode");
            fields.add("sosDelayedCode");
            fields.add("sosDelayedNowCode");
            fields.add("sosDelayedMinCode");
            fields.add("accountId");
            fields.add("grupoId");
            fields.add("envioAudioAuto");
            fields.add("envioVideoAuto");

            List<String> values = new ArrayList<String>();
            values.add(escapeQuotes(ip));
            values.add(escapeQuotes(port));
            values.add(escapeQuotes(messagePhone));
            values.add(escapeQuotes(callPhone));
            values.add(escapeQuotes(email));
            values.add(escapeQuotes(sosAlarmCode));
            values.add(escapeQuotes(sosCancelAlarmCode));
            values.add(escapeQuotes(assistanceAlarmCode));
            values.add(escapeQuotes(assistanceCancelAlarmCode));
            values.add(escapeQuotes(fireAlarmCode));
            values.add(escapeQuotes(fireCancelAlarmCode));
            values.add(escapeQuotes(testAlarmCode));
            values.add(escapeQuotes(btnFire));
            values.add(escapeQuotes(btnAssistance));
            values.add(escapeQuotes(sosDelayedTimerStartCode));
            values.add(escapeQuotes(sosDelayedTimerCancelCode));
            values.add(escapeQuotes(sosDelayedRestorationCode));
            values.add(escapeQuotes(sosDelayedCode));
            values.add(escapeQuotes(sosDelayedNowCode));
            values.add(escapeQuotes(sosDelayedMinCode));
            values.add(escapeQuotes(accountId));
            values.add(escapeQuotes(grupoId));
            values.add(String.valueOf(envioAudioAuto));
            values.add(String.valueOf(envioVideoAuto));

            databaseSQLite.update("reader", fields, values);
            databaseSQLite.close();
        }

        // Alerts are always wiped, so a null or empty list leaves no alerts row. Slot numbers
        // follow list positions and empty names are skipped, so [A, "", C] fills slots 1 and 3.
        // The loader drops everything when slot 1 is empty.
        databaseSQLite.deleteAll("alerts");
        if (alerts != null && alerts.size() > 0) {

            List<String> fields = new ArrayList<>();
            List<String> values = new ArrayList<>();

            for (int i = 0; i < alerts.size(); i++) {
                ServerConfig serverConfig = alerts.get(i);
                if (!serverConfig.getName().equals("")) {
                    fields.add("btn_nombre_" + (i + 1));
                    fields.add("btn_formato_" + (i + 1));
                    fields.add("btn_url_" + (i + 1));
                    fields.add("btn_target_" + (i + 1));

                    values.add(sqlLiteral(serverConfig.getName()));
                    values.add(sqlLiteral(serverConfig.getDescription()));
                    values.add(sqlLiteral(serverConfig.getUrl()));
                    values.add(sqlLiteral(serverConfig.getPort()));
                }

            }

            String f = TextUtils.join(", ", fields);
            String v = TextUtils.join(", ", values);

            if (!f.equals("") && !v.equals(""))
                databaseSQLite.insert("alerts", f, v);
        }

    }

    /**
     * WorkManager builds workers through this configuration. workerConfig must be set before
     * WorkManager first asks for it.
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder()
                .setWorkerFactory(workerConfig)
                .build();
    }

    public List<DestinationAddress> loadDestinationAddresses() {
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);
        Cursor cursor = databaseSQLite.query("destination_address", null, null);

        List<DestinationAddress> destinationAddresses = new ArrayList<>();

        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                destinationAddresses.add(new DestinationAddress(cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        Double.parseDouble(cursor.getString(cursor.getColumnIndex("longitude"))),
                        Double.parseDouble(cursor.getString(cursor.getColumnIndex("latitude"))),
                        cursor.getString(cursor.getColumnIndex("address"))));
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed())
            cursor.close();

        return destinationAddresses;
    }

    public void setLanguage(Language language) {
        setLanguageAndSave(language, true);
    }

    public float getScreenDensity() {
        return this.getResources().getDisplayMetrics().density;
    }

    /**
     * The locale is applied before the database write. saveLanguage only controls the widget
     * refresh; the language row is written either way.
     */
    public void setLanguageAndSave(Language language, boolean saveLanguage) {
        this.language = language;
        setLocale(language.getCode());
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);

        Cursor cursor = databaseSQLite.query("language", null, null);
        Language language_base = null;
        if (cursor.moveToFirst()) {
            do {
                language_base = new Language(
                        cursor.getString(cursor.getColumnIndex("language")),
                        cursor.getString(cursor.getColumnIndex("code"))
                );
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        if (language_base != null) {
            List<String> fields = new ArrayList<>();
            fields.add("language");
            fields.add("code");

            List<String> values = new ArrayList<>();
            values.add(language.getLanguage());
            values.add(language.getCode());

            databaseSQLite.update("language", fields, values);
        } else {
            databaseSQLite.insert("language", "language,code",
                    "'" + language.getLanguage() + "',"
                            + "'" + language.getCode() + "'");
        }

        if (saveLanguage)
            updateWidget();
    }


    public Language getLanguage() {
        return this.language;
    }

    public boolean areEventsProcessed() {
        SharedPreferences PREFS = getSharedPreferences("EVENTS", Context.MODE_PRIVATE);
        boolean processed = PREFS.getBoolean("EVENTS_PROCESSED", true);
        return processed;
    }

    /**
     * Stores the language and makes it the default locale and that of the app's resources; each
     * screen then shows it (BaseActivity).
     */
    public void setLocale(String lang) {
        LocalePrefs.setLocale(lang);
        Locale.setDefault(new Locale(lang));
        android.content.res.Configuration configuration = new android.content.res.Configuration(getResources().getConfiguration());
        configuration.setLocale(Locale.getDefault());
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    public void setLastEventTime(long lastEventTime) {
        this.lastEventTime = lastEventTime;
    }

    public ArrayList<Geofence> loadGeofences() {
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);
        Cursor cursor = databaseSQLite.query("geocerca", null, null);

        ArrayList<Geofence> resultado = new ArrayList<>();
        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                Geofence selectedGeo = new Geofence();

                selectedGeo.setId(cursor.getString(cursor.getColumnIndex("_id")));
                selectedGeo.setNombre(cursor.getString(cursor.getColumnIndex("nombre")));
                selectedGeo.setLatitud(Double.parseDouble(cursor.getString(cursor.getColumnIndex("latitud"))));
                selectedGeo.setLongitud(Double.parseDouble(cursor.getString(cursor.getColumnIndex("longitud"))));
                selectedGeo.setRadio(cursor.getInt(cursor.getColumnIndex("radio")));
                selectedGeo.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")));
                selectedGeo.setGeoType(cursor.getString(cursor.getColumnIndex("tipo")));
                selectedGeo.setUltimoRecibido(cursor.getString(cursor.getColumnIndex("ultimoRecibido")));

                resultado.add(selectedGeo);
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed())
            cursor.close();

        databaseSQLite.close();
        return resultado;
    }

    /**
     * Entry point after a successful login. It persists the response to the database,
     * SessionManager and prefs, then starts follow-up work. Callers must make sure getSmartPanic()
     * is non-null first, because its id is read unconditionally below.
     */
    public void setLoginResponse(LoginResponse loginResponse, boolean smsAceptado) {
        Log.d("@-RenvaTroApp", "setLoginResponse, status: " + loginResponse.getStatus());

        RenvaTroApplication.loginResponse = loginResponse;
        SessionManager.setLoginResponse(loginResponse);

        getReaderConfig().setLoginResponse(loginResponse);
        getReaderConfig().parseLoginResponse();
        String server;
        String port;

        // With smsAceptado the server address comes from the freshly parsed reader config.
        // Otherwise the address already in use is kept, so a login never silently moves the client
        // to another server.
        if (smsAceptado) {
            server = getReaderConfig().getIp().trim();
            port = String.valueOf(getReaderConfig().getPort());
        } else {
            server = getServerConfig().getIp();
            port = getServerConfig().getPort();
        }
        getInstance().saveServerConfig(server, port, getReaderConfig().getServerName(), getReaderConfig().getServerPhone());

        getInstance().saveReaderConfig(getReaderConfig().getIp().trim(),
                getReaderConfig().getPort(),
                getReaderConfig().getMessagePhone(),
                getReaderConfig().getCallPhone(),
                getReaderConfig().getEmail(),
                getReaderConfig().getSosAlarmCode(),
                getReaderConfig().getSosCancelAlarmCode(),
                getReaderConfig().getAssistanceAlarmCode(),
                getReaderConfig().getAssistanceCancelAlarmCode(),
                getReaderConfig().getFireAlarmCode(),
                getReaderConfig().getFireCancelAlarmCode(),
                getReaderConfig().getTestAlarmCode(),
                getReaderConfig().getBtnFire(),
                getReaderConfig().getBtnAssistance(),
                getReaderConfig().getSosDelayedTimerStartCode(),
                getReaderConfig().getSosDelayedTimerCancelCode(),
                getReaderConfig().getSosDelayedRestorationCode(),
                getReaderConfig().getSosDelayedCode(),
                getReaderConfig().getSosDelayedNowCode(),
                getReaderConfig().getSosDelayedMinCode(),
                getReaderConfig().getAccountId(),
                getReaderConfig().getGrupoId(),
                getReaderConfig().getEnvioAudioAuto(),
                getReaderConfig().getEnvioVideoAuto(),
                getReaderConfig().getAlerts());
        getInstance().saveAwccUserId(getReaderConfig().getAwccUserId());
        // Dereferences getSmartPanic() without a check. The login callbacks only reach this method
        // in their non-null branch.
        getReaderConfig().setSmartPanicId(loginResponse.getSmartPanic().getAccountId());
        getInstance().saveAwccToken(getReaderConfig().getAwccToken());
        TrackingPrefs.setTrackingMode(getReaderConfig().getTrackingMode());
        TrackingPrefs.setTrackingInterval(getReaderConfig().getTrackingInterval());
        TrackingPrefs.setTrackingAccuracy(getReaderConfig().getTrackingAccuracy());
        TrackingPrefs.setTrackingDistance(getReaderConfig().getTrackingDistance());
        TrackingPrefs.setTrackingSendInterval(getReaderConfig().getTrackingSendInterval());
        // Runs after the tracking prefs are written, so the battery service sees the same login's
        // settings.
        startBatteryService();
        // saveHomeConfiguration also refreshes the widget, so the new button visibility shows
        // there immediately.
        getInstance().saveHomeConfiguration(getReaderConfig().getSosButtonVisible(), getReaderConfig().getFireButtonVisible(), getReaderConfig().getEmergencyButtonVisible(), getReaderConfig().getOnMyWayButtonVisible(), getReaderConfig().getIAmHereButtonVisible());

        if(loginResponse.getConfig().getGeocercaName() != null && loginResponse.getConfig().getGeocercaCoords() != null)
            configStore.addDealerGeofence(loginResponse.getConfig().getGeocercaName(), loginResponse.getConfig().getGeocercaDispersion(), loginResponse.getConfig().getGeocercaCoords());

        // These copies matter for restart. loadConfigFromDatabase rebuilds button visibility,
        // texts, colours and tracking values from SessionManager, not from the database tables.
        SessionManager.setSosButtonVisible(RenvaTroApplication.getInstance().getReaderConfig().getSosButtonVisible());
        SessionManager.setEmergencyButtonVisible(RenvaTroApplication.getInstance().getReaderConfig().getEmergencyButtonVisible());
        SessionManager.setFireButtonVisible(RenvaTroApplication.getInstance().getReaderConfig().getFireButtonVisible());
        SessionManager.setOnMyWayButtonVisible(RenvaTroApplication.getInstance().getReaderConfig().getOnMyWayButtonVisible());
        SessionManager.setIAmHereButtonVisible(RenvaTroApplication.getInstance().getReaderConfig().getIAmHereButtonVisible());
        SessionManager.setHomeTitle(RenvaTroApplication.getInstance().getReaderConfig().getHomeTitle());
        SessionManager.setSosButtonText(RenvaTroApplication.getInstance().getReaderConfig().getSosButtonText());
        SessionManager.setFireButtonText(RenvaTroApplication.getInstance().getReaderConfig().getFireButtonText());
        SessionManager.setEmergencyButtonText(RenvaTroApplication.getInstance().getReaderConfig().getEmergencyButtonText());
        SessionManager.setOnMyWayButtonText(RenvaTroApplication.getInstance().getReaderConfig().getOnMyWayButtonText());
        SessionManager.setIAmHereButtonText(RenvaTroApplication.getInstance().getReaderConfig().getIAmHereButtonText());
        SessionManager.setHomeSubtitle(RenvaTroApplication.getInstance().getReaderConfig().getHomeSubtitle());
        SessionManager.setAlertsEnabled(RenvaTroApplication.getInstance().getReaderConfig().getAlertsEnabled());
        SessionManager.setGroupAlertsColor(RenvaTroApplication.getInstance().getReaderConfig().getGroupAlertsColor());
        SessionManager.setTrackingInterval(RenvaTroApplication.getInstance().getReaderConfig().getTrackingInterval());
        SessionManager.setTrackingMode(RenvaTroApplication.getInstance().getReaderConfig().getTrackingMode());
        SessionManager.setTrackingAccuracy(RenvaTroApplication.getInstance().getReaderConfig().getTrackingAccuracy());
        SessionManager.setTrackingDistance(RenvaTroApplication.getInstance().getReaderConfig().getTrackingDistance());
        SessionManager.setTrackingSendInterval(RenvaTroApplication.getInstance().getReaderConfig().getTrackingSendInterval());
        SessionManager.setTrackingBatteryLevel(RenvaTroApplication.getInstance().getReaderConfig().getTrackingBatteryLevel());
        SessionManager.setOnMyWayTextColor(RenvaTroApplication.getInstance().getReaderConfig().getOnMyWayTextColor());
        SessionManager.setOnMyWayButtonColor(RenvaTroApplication.getInstance().getReaderConfig().getOnMyWayButtonColor());
        SessionManager.setOnMyWayPanelColor(RenvaTroApplication.getInstance().getReaderConfig().getOnMyWayPanelColor());
        SessionManager.setAnyControlColor(RenvaTroApplication.getInstance().getReaderConfig().getAnyControlColor());
        SessionManager.setCancelButtonColor(RenvaTroApplication.getInstance().getReaderConfig().getCancelButtonColor());
        SessionManager.setCancelButtonText(RenvaTroApplication.getInstance().getReaderConfig().getCancelButtonText());
        SessionManager.setButtonsContainerColor(RenvaTroApplication.getInstance().getReaderConfig().getButtonsContainerColor());
        SessionManager.setAccentColor(RenvaTroApplication.getInstance().getReaderConfig().getAccentColor());
        SessionManager.setGroupAlertsTextColor(RenvaTroApplication.getInstance().getReaderConfig().getGroupAlertsTextColor());
        SessionManager.setIAmHereButtonColor(RenvaTroApplication.getInstance().getReaderConfig().getIAmHereButtonColor());
        SessionManager.setOnTheWayHomeButtonColor(RenvaTroApplication.getInstance().getReaderConfig().getOnTheWayHomeButtonColor());
        SessionManager.setSideMenuButtonColor(RenvaTroApplication.getInstance().getReaderConfig().getSideMenuButtonColor());
        SessionManager.setWindowButtonColor(RenvaTroApplication.getInstance().getReaderConfig().getWindowButtonColor());
        SessionManager.setEmergencyCallButtonsColor(RenvaTroApplication.getInstance().getReaderConfig().getEmergencyCallButtonsColor());
        NotificationPrefs.setSoundEnabled(RenvaTroApplication.getInstance().getReaderConfig().getSoundEnabled());
        NotificationPrefs.setVibrationEnabled(RenvaTroApplication.getInstance().getReaderConfig().getVibrationEnabled());
        SessionManager.setImagesUrl(getReaderConfig().getImagesUrl().trim());

        // Comes after saveReaderConfig, because downloadAlertConfig only runs when the alert list
        // is non-null.
        downloadAlertConfig();

        RenvaTroApplication.getInstance().updateWidget();

        // Both translation requests post TranslationsUpdatedEvent on success and on error. With a
        // token, subscribers therefore get two events, one per request, in either order. Without a
        // token they get exactly one. Any error clears that stored translation to null rather than
        // keeping the old one.
        String token = getReaderConfig().getTranslationToken();
        if(token != null && !token.equals("")) {
            TranslationRequest requester = new TranslationRequest(JobExecutor.getInstance(), UiThread.getInstance());
            requester.setToken(token);
            requester.execute(new ResponseCallback<TranslationResponse>() {
                @Override
                public void onComplete() {

                }

                @Override
                public void onSuccess(TranslationResponse translateResponse) {
                    getReaderConfig().setTranslation(translateResponse);
                    SessionManager.setTranslation(getReaderConfig().getTranslation());

                    // Notifica la actualización.
                    EventBus.getDefault().post(new TranslationsUpdatedEvent());
                }

                @Override
                public void onError(Throwable error) {
                    getReaderConfig().setTranslation(null);
                    SessionManager.setTranslation(null);

                    // Notifica la actualización.
                    EventBus.getDefault().post(new TranslationsUpdatedEvent());
                }
            });

            SecondaryTranslationRequest requester2 = new SecondaryTranslationRequest(JobExecutor.getInstance(), UiThread.getInstance());
            requester2.setToken(token);
            requester2.execute(new ResponseCallback<SecondaryTranslationResponse>() {
                @Override
                public void onComplete() {

                }

                @Override
                public void onSuccess(SecondaryTranslationResponse translateResponse) {
                    getReaderConfig().setSecondaryTranslation(translateResponse);
                    SessionManager.setSecondaryTranslation(getReaderConfig().getSecondaryTranslation());

                    // Notifica la actualización.
                    EventBus.getDefault().post(new TranslationsUpdatedEvent());
                }

                @Override
                public void onError(Throwable error) {
                    getReaderConfig().setSecondaryTranslation(null);
                    SessionManager.setSecondaryTranslation(null);

                    // Notifica la actualización.
                    EventBus.getDefault().post(new TranslationsUpdatedEvent());
                }
            });
        } else {
            // Notifica la actualización.
            EventBus.getDefault().post(new TranslationsUpdatedEvent());
        }

        new DebugLogger().log("Try connection success.");
    }

    public void setHomeActivity(HomeActivity homeActivity) {
        this.homeActivity = new WeakReference<>(homeActivity);
    }

    public String getHeartBeatCode() {
        return "SPHB";
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getNextHeartBeat() {
        SharedPreferences PREFS = getSharedPreferences("HEART_BEAT", Context.MODE_PRIVATE);
        long next = PREFS.getLong("NEXT_ATTEMPT", 0);
        return next;
    }

    public void saveSecurityCounters(int appStarts, int alarmStarts, int alarmRestorations, int configurations) {
        SharedPreferences PREFS = getSharedPreferences("SECURITY", Context.MODE_PRIVATE);
        SharedPreferences.Editor PREFS_EDITOR = PREFS.edit();
        PREFS_EDITOR.putInt("APP_STARTS", appStarts);
        PREFS_EDITOR.putInt("ALARM_STARTS", alarmStarts);
        PREFS_EDITOR.putInt("ALARM_RESTORATION", alarmRestorations);
        PREFS_EDITOR.putInt("CONFIGURATION", configurations);
        PREFS_EDITOR.commit();
    }

    /**
     * Inserts, then reloads the whole contact list and returns the id of the last row the query
     * yields, which is taken to be the new contact.
     */
    public int insertContact(Contact contact) {

        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);
        databaseSQLite.insert("contacts", "name, number, phoneCall,  sms, sosAlarm, fireAlarm, emergencyAlarm, onMyWayAlarm",
                "'" + contact.getName().replace("'", "''") + "',"
                        + "'" + contact.getNumber().replace("'", "''") + "',"
                        + "0,"
                        + "0,"
                        + contact.getSosAlarm() + ","
                        + contact.getFireAlarm() + ","
                        + contact.getEmergencyAlarm() + ","
                        + contact.getOnMyWayAlarm());


        Cursor cursor = databaseSQLite.query("contacts", null, null);
        Contact tmpContact;
        configStore.getContacts().clear();

        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                tmpContact = new Contact(cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("number")),
                        cursor.getInt(cursor.getColumnIndex("phoneCall")),
                        cursor.getInt(cursor.getColumnIndex("sms")),
                        cursor.getInt(cursor.getColumnIndex("sosAlarm")),
                        cursor.getInt(cursor.getColumnIndex("fireAlarm")),
                        cursor.getInt(cursor.getColumnIndex("emergencyAlarm")),
                        cursor.getInt(cursor.getColumnIndex("onMyWayAlarm")));
                configStore.getContacts().add(tmpContact);
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed())
            cursor.close();

        databaseSQLite.close();

        return ((Contact) configStore.getContacts().get(configStore.getContacts().size() - 1)).getId();
    }

    /**
     * Logs only when the value actually changes. The log says ENABLED only for 1.
     */
    public void setSmsBackupEnabled(int enabled) {
        SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.SMS_BACKUP_PREFS, Context.MODE_PRIVATE);
        //Valor por default = DESACTIVADO
        int storedValue = sharedPreferences.getInt("enabled", 0);
        if (enabled != storedValue) {
            DebugLogger logger = new DebugLogger();
            logger.logDebug("SMS Backup is now " + ((enabled == 1) ? "ENABLED" : "DISABLED"));
        }
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putInt("enabled", enabled);
        prefsEditor.commit();
    }

    public void insertDestination(DestinationAddress destinationAddress) {
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);
        databaseSQLite.insert("destination_address", "name, latitude, longitude, address",
                "'" + destinationAddress.getName().replace("'", "''") + "',"
                        + "'" + destinationAddress.getLatitude() + "',"
                        + "'" + destinationAddress.getLongitude() + "',"
                        + "'" + destinationAddress.getDescription().replace("'", "''") + "'");

    }

    public String getPushToken() {
        return LocalePrefs.getLocale();
    }

    public void saveTimerAlarm(TimerAlarm timerData) {
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);

        if (DatabaseUtils.queryNumEntries(databaseSQLite.getDatabase(), "timerAlarm") == 0) {
            databaseSQLite.insert("timerAlarm", "time, sound, background",
                    "'" + timerData.getSecons() + "',"
                            + "'" + timerData.getSound() + "',"
                            + "'" + timerData.getBackground() + "'");
        } else {
            List<String> fields = new ArrayList<String>();
            fields.add("time");
            fields.add("sound");
            fields.add("background");

            List<String> values = new ArrayList<String>();
            values.add(String.valueOf(timerData.getSecons()));
            values.add(timerData.getSound());
            values.add(String.valueOf(timerData.getBackground()));

            databaseSQLite.update("timerAlarm", fields, values);
        }

        databaseSQLite.close();
        configStore.setTimerAlarm(timerData);
    }

    /**
     * Storing 0 first makes the next scheduleHeartBeat compute a new time. The identical Intent
     * and request code let cancel() match the alarm set in scheduleHeartBeat.
     */
    public void cancelHeartBeat() {
        setNextHeartBeat(0);
        Intent alarmIntent = new Intent(this, HeartBeatService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public long getLastEventTime() {
        return lastEventTime;
    }

    public Bitmap getLogoBitmap() {
        return logoBitmap;
    }

    /**
     * From API 26 the service is started as a foreground service, so it can run while the app is
     * in the background.
     */
    public void startAlarmService(String alarm, String code, String cancelCode, long queueId, int packetId) {
        Intent alarmIntent = new Intent(this, AlarmBackgroundService.class);
        alarmIntent.putExtra("ALARM", alarm);
        alarmIntent.putExtra("CODE", code);
        alarmIntent.putExtra("CANCEL_CODE", cancelCode);
        alarmIntent.putExtra("QUEUE_ID", queueId);
        alarmIntent.putExtra("PACKET_ID", packetId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(alarmIntent);
        } else {
            startService(alarmIntent);
        }
    }

    /**
     * getRunningServices reports only this app's own services on newer Android versions, which is
     * all this check needs.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public String getLbCode() {
        return "SPLB";
    }
    /**
     * backgroundServiceRunning decides between poking the existing TrackingNewService by broadcast
     * and starting it. The flag is set before the start call, so a failed start still leaves it
     * true.
     */
    public void startTrackingService(boolean visible){
        crashlytics.setCustomKey("App is in Foreground: ", foregroundListener.isInForeground());
        if (isBackgroundServiceRunning()) {
            Intent intent = new Intent();
            intent.setAction("com.renvatro.android.smartpanicsNG.CHECK_TRACKING_SERVICE");
            sendBroadcast(intent);
        } else {
            Intent intent = new Intent(this, TrackingNewService.class);
            intent.setAction("com.renvatro.android.smartpanicsNG.START_TRACKING_SERVICE");
            setBackgroundServiceRunning(true);
            if(visible){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            } else {
                // On recent Android versions, starting a foreground service from the background
                // can throw. In that case tracking falls back to a one-off WorkManager job.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        startForegroundService(intent);

                    } catch (Exception exception){
                        scheduleTrackingWorker();
                    }
                } else {
                    startService(intent);
                }
            }

        }
    }

    /**
     * Enqueues at most one tracking worker per process while trackingStarted is true. stopTracking
     * clears the flag. When the expedited quota is exhausted, the job runs as ordinary work
     * instead of being dropped.
     */
    private void scheduleTrackingWorker(){
        if(!trackingStarted) {
            trackingStarted = true;
            trackingRequest= new OneTimeWorkRequest.Builder(WorkerTrackingLocation.class)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build();
            mWorkManager = WorkManager.getInstance(this);
            mWorkManager.enqueue(trackingRequest);
        }

    }


    /**
     * Power-button SOS runs only when the setting is exactly 1. Any other value stops it.
     */
    public void updatePowerButtonService(){
        if (getConfig().getSosOnPowerButton() == 1) {
            startPowerButtonService();
        } else {
            stopPowerButtonService();
        }
    }
    /**
     * The id comes from ConfigStore and is persisted at once. loadConfigFromDatabase reads it
     * back, so numbering continues after a restart.
     */
    public int nextPacketId() {
        int packetId = configStore.getNextPacketId();

        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);
        List<String> fields = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        fields.add("packetid");
        values.add(String.valueOf(packetId));
        databaseSQLite.update("packetid", fields, values);
        databaseSQLite.close();
        return packetId;
    }

    public void startOnMyWayService(Bundle bundle) {
        Intent onMyWayIntent = new Intent(this, OnMyWayService.class);
        onMyWayIntent.putExtras(bundle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(onMyWayIntent);
        } else {
            startService(onMyWayIntent);
        }
    }

    /**
     * Only tracking mode 2 starts tracking. Every other value stops it.
     */
    public void updateTrackingService() {
        if(getReaderConfig().getTrackingMode() == 2){
            getInstance().startTrackingService(false);
        } else {
            getInstance().stopTracking();
        }
    }

    /**
     * Keeps a packet that could not be sent, in the form DelayedEvent reads back, and has
     * SendPendingEventService send it later. Packets already marked as not to be sent again
     * (isSent() false: heartbeats, files, the pending events themselves) are not kept.
     */
    public void saveDelayedEvent(AlarmRequest packet) {
        if (!packet.isSent()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("type", packet instanceof FilePacket ? AlarmTypes.FILE : AlarmTypes.EVENT);
        values.put("data", packet instanceof EventPacket
                ? new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(packet) : new Gson().toJson(packet));
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);
        databaseSQLite.getDatabase().insert("delayed_events_queue", null, values);
        databaseSQLite.close();
        scheduleSendPendingEvents(5);
    }

    public ArrayList<DelayedEvent> loadDelayedEvents() {
        ArrayList<DelayedEvent> events = new ArrayList<>();

        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);
        Cursor cursor = databaseSQLite.query("delayed_events_queue", null, null);

        if (cursor.moveToFirst()) {
            do {
                DelayedEvent event = new DelayedEvent();
                event.setDbId(String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                event.setType(cursor.getInt(cursor.getColumnIndex("type")));
                event.setData(cursor.getString(cursor.getColumnIndex("data")));
                events.add(event);
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed())
            cursor.close();

        return events;
    }

    /**
     * Shares TrackingNewService with tracking and uses the same running flag. If the service is
     * believed to be running, it only receives the start action by broadcast.
     */
    public void startPowerButtonService() {
        Log.d("PanicBtn:", "startPowerButtonListenerService: ");
        if (isBackgroundServiceRunning()) {
            Intent intent = new Intent();
            intent.setAction("com.renvatro.android.smartpanicsNG.START_POWERBTN_SERVICE");
            sendBroadcast(intent);

        } else {
            Intent intent = new Intent(this, TrackingNewService.class);
            intent.setAction("com.renvatro.android.smartpanicsNG.START_POWERBTN_SERVICE");
            setBackgroundServiceRunning(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                startService(intent);
            }else {
                try {
                    Log.d("PanicBtn:", "startForegroundService ");
                    startForegroundService(intent);
                }catch (Exception exception){
                    Log.d("PanicBtn:", "startTrackingWorkerRequest ");
                    scheduleTrackingWorker();
                }
            }
        }

    }

    private void sendPanicAlarm(){
        startAlarmService(AlarmTypes.SOS, getReaderConfig().getSosAlarmCode(), getReaderConfig().getSosCancelAlarmCode(), PacketQueueManager.getInstance().createQueue(new HybridSendTask("/handler/SmartPanicsAlarmHandler" + QueryBuilder.build(true))), nextPacketId());
    }


    /**
     * The alert config is fetched only when alerts are enabled (1) and a list exists.
     */
    public void downloadAlertConfig() {
        if(getReaderConfig().getAlertsEnabled() == 1 && getReaderConfig().getAlerts() != null){
            new AlertConfigDownloadTask().execute();
        }
    }

    public String getToken() {
        return token;
    }

    /**
     * Restores in-memory defaults after dropping the configuration row; the timer goes back to
     * 5000.
     */
    public void resetConfiguration() {
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);
        databaseSQLite.deleteAll("configuration");
        databaseSQLite.close();

        configStore.setPin("false");
        configStore.setTimer(5000);
        configStore.setBackground(0);
        configStore.setSound(0);
        configStore.setSosOnPowerButton(0);
        configStore.setRepeatSound(0);
    }

    public int getAlarmRestorations() {
        SharedPreferences PREFS = getSharedPreferences("SECURITY", Context.MODE_PRIVATE);
        int alarmRestorations = PREFS.getInt("ALARM_RESTORATION", 0);
        return alarmRestorations;
    }

    public void deleteSmallLogoFile() {
        logoDrawable = null;
        File file = new File(AppConstants.LOGO_BUTTON_PATH);
        if (file.exists()){
            file.delete();
        }
        setReady(true);
    }

    public int getAlarmStarts() {
        SharedPreferences PREFS = getSharedPreferences("SECURITY", Context.MODE_PRIVATE);
        int alarmStarts = PREFS.getInt("ALARM_STARTS", 0);
        return alarmStarts;
    }

    /**
     * Also reaches this process's own cancel receiver, so pending alarms are cleared here as well.
     */
    public void cancelAlarmBroadcast() {
        Intent intent = new Intent("com.renvatro.android.AlertaDelta2.service.impl.CancelAlarmBackgroundService");
        sendBroadcast(intent);
    }

    public void deleteBackgroundFile() {
        backgroundDrawable = null;
        File file = new File(AppConstants.BACKGROUND_PATH);
        if (file.exists()){
            file.delete();
        }
        setReady(true);
    }

    public int getAppStarts() {
        SharedPreferences PREFS = getSharedPreferences("SECURITY", Context.MODE_PRIVATE);
        int appRestarts = PREFS.getInt("APP_STARTS", 0);
        return appRestarts;
    }

    /**
     * Two stop paths. When the worker path was used (trackingStarted), it is stopped directly and
     * both flags are cleared. Otherwise a running service is asked to stop by broadcast, and
     * backgroundServiceRunning stays true here.
     */
    public void stopTracking() {
        if (isBackgroundServiceRunning() && trackingStarted) {
            setBackgroundServiceRunning(false);
            trackingStarted = false;
            trackingService.stop();
        } else if (isBackgroundServiceRunning()) {
            Intent intent = new Intent();
            intent.setAction("com.renvatro.android.smartpanicsNG.STOP_TRACKING_SERVICE");
            sendBroadcast(intent);
        }
    }

    /**
     * Logs out of the server but keeps contacts, the configuration row, security counters, CONFIG
     * prefs and lastEventTime. The API clients are reset at the end so no call reuses the old base
     * URL.
     */
    public void clearAllConnectionData() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String date = format.format(new Date());
        DebugLogger logger = new DebugLogger();
        // Characters 0 to 8 of the stamp are yyyyMMdd and characters 8 to 14 are HHmmss.
        logger.logEvent("Connection data cleared.", date.substring(0, 8), date.substring(8, 14), "", "", "");

        cancelHeartBeat();
        stopOnMyWayService();

        resetServerConfig();

        resetReaderConfig();
        clearImages();
        resetConfigurationPrefs();
        clearLocalTracking();
        clearGeofences();
        clearGeofenceDealer();
        clearDelayedEvents();

        resetHomeConfiguration();

        TrackingStatePrefs.clear();

        SharedPreferences PREFS = this.getSharedPreferences("CONFIGURE_GROUP", Context.MODE_PRIVATE);
        SharedPreferences.Editor PREFS_EDITOR = PREFS.edit();
        PREFS_EDITOR.clear();
        PREFS_EDITOR.commit();
        SessionManager.clear();
        getInstance().stopPowerButtonService();
        ApiClient.reset();
        GroupApiClient.reset();
    }

    public int getConfigurationCount() {
        SharedPreferences PREFS = getSharedPreferences("SECURITY", Context.MODE_PRIVATE);
        int configRestarts = PREFS.getInt("CONFIGURATION", 0);

        return configRestarts;
    }
    public void stopOnMyWayService() {
        Intent onMyWayIntent = new Intent(this, OnMyWayService.class);
        stopService(onMyWayIntent);
    }

    public void clearContacts() {
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);
        databaseSQLite.deleteAll("contacts");
        databaseSQLite.close();

        configStore.getContacts().clear();
    }

    public SmsQueue getSessionId() {
        return this.alarmEvents;
    }

    public void stopPowerButtonService() {
        if (isBackgroundServiceRunning()) {
            Intent intent = new Intent();
            intent.setAction("com.renvatro.android.smartpanicsNG.STOP_POWERBTN_SERVICE");
            sendBroadcast(intent);
        }
    }

    /**
     * Full wipe. Beyond clearAllConnectionData it also cancels pending alarms and clears contacts,
     * the configuration row, lastEventTime, and the CONFIG and SECURITY prefs. CONFIG holds
     * GEOFENCE_PERMISSION_ERROR. The API clients are not reset here.
     */
    public void clearAllApplicationData() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String date = format.format(new Date());
        DebugLogger logger = new DebugLogger();
        logger.logEvent("Application data cleared.", date.substring(0, 8), date.substring(8, 14), "", "", "");

        cancelHeartBeat();
        cancelAlarmBroadcast();
        stopOnMyWayService();

        resetServerConfig();

        resetConfiguration();
        resetReaderConfig();
        clearImages();
        resetConfigurationPrefs();
        clearLocalTracking();
        clearGeofences();
        clearGeofenceDealer();
        clearDelayedEvents();
        resetHomeConfiguration();
        clearContacts();
        resetLastEventTime();

        SharedPreferences PREFS = this.getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
        SharedPreferences.Editor PREFS_EDITOR = PREFS.edit();
        PREFS_EDITOR.clear();
        PREFS_EDITOR.commit();

        PREFS = this.getSharedPreferences("SECURITY", Context.MODE_PRIVATE);
        PREFS_EDITOR = PREFS.edit();
        PREFS_EDITOR.clear();
        PREFS_EDITOR.commit();

        PREFS = this.getSharedPreferences("CONFIGURE_GROUP", Context.MODE_PRIVATE);
        PREFS_EDITOR = PREFS.edit();
        PREFS_EDITOR.clear();
        PREFS_EDITOR.commit();
        SessionManager.clear();
        getInstance().stopPowerButtonService();
    }

    public String getSpicCode() {
        return "SPIC";
    }

    /**
     * Vibrates for 200 ms.
     */
    public void vibrate2() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(200);
    }

    public void clearDelayedEvents() {
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);
        databaseSQLite.deleteAll("delayed_events_queue");
        databaseSQLite.close();
    }

    public String getSpsdCode() {
        return "SPSD";
    }

    public void clearGeofenceDealer() {
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);
        // SQLite matches table names case-insensitively, so this is the same table
        // loadConfigFromDatabase reads as geocercaDealer.
        databaseSQLite.deleteAll("geoCercaDealer");
        databaseSQLite.close();

        configStore.getDealerGeofences().clear();
    }

    /**
     * Read, increment and persist; the first call returns 1. commit() writes synchronously, so the
     * value survives an immediate process death.
     */
    public long nextSequence() {
        SharedPreferences PREFS = this.getSharedPreferences(AppConstants.CONFIGURATION_PREFS, Context.MODE_PRIVATE);
        long sequence = PREFS.getLong("sequence", 0) + 1;
        SharedPreferences.Editor PREFS_EDITOR = PREFS.edit();
        PREFS_EDITOR.putLong("sequence", sequence);
        PREFS_EDITOR.commit();
        return sequence;
    }

    public void clearGeofences() {
        DatabaseSQLite databaseSQLite = new DatabaseSQLite(instance);
        databaseSQLite.deleteAll("geocerca");
        databaseSQLite.close();
    }

    /**
     * MultiDex.install must run before any class from a secondary dex file is touched, which is
     * why it sits here and not in onCreate.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * EventBus subscriber, registered in onCreate. A newer alarm overwrites one still pending. In
     * the background the alarm waits for a later showPendingAlarm call while the app is in the
     * foreground.
     */
    @Subscribe
    public void checkAlarm(AlarmData alarmData) {
        if(alarmData != null) {
            pendingAlarm = alarmData;
            alarmPending = true;
            if(foregroundListener.isInForeground()) {
                showPendingAlarm();
            }
        }
    }

    /**
     * Order matters here. instance is assigned only after UpdateChecker, StartupHelper.run and
     * ButtonManager.init, so code reached from those calls cannot rely on getInstance(). The three
     * config holders and the preference wrappers must exist before loadConfigFromDatabase, which
     * fills the holders and reads SessionManager and TrackingStatePrefs. EventBus registration
     * comes after the load, so checkAlarm cannot fire against half-loaded config.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        UpdateChecker.check(this.getApplicationContext(), UpdateChecker.UpdateStatus.LATEST, this);
        StartupHelper startupHelper = new StartupHelper(this);
        startupHelper.run();

        ButtonManager.init(this.getApplicationContext(), new Handler());
        RenvaTroApplication.instance = this;
        StartupInitializer.initialize(this);
        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        eventBus = new ConnectionFailureCounter();
        eventBus.setListener(count -> {
            sendAlarmIfThreshold(count);
        });

        ServerPreferences.init(this);
        RenvaTroApplication.configStore = new ConfigStore();
        RenvaTroApplication.readerConfig = new ReaderConfig();
        RenvaTroApplication.serverSettings = new ServerSettings();
        this.alarmEvents = new SmsQueue(new Random().nextInt());

        HomeActivity home = new HomeActivity();
        this.homeActivity = new WeakReference<>(home);

        AnalyticsTracker.getInstance().init(this, PreferenceManager.getDefaultSharedPreferences(this));
        AnalyticsTracker.getInstance().setPackageName(getPackageName());

        AppPreferences.init(this);
        SessionPreferences.init(this);
        TrackingPreferences.init(this);
        NotificationPreferences.init(this);
        TrackingStatePreferences.init(this);
        LocalePreferences.init(this);
        UserPreferences.init(this);
        DevicePreferences.init(this);
        AlarmPreferences.init(this);

        loadConfigFromDatabase();

        EventBus.getDefault().register(this);

        checkLocationPermission();

        registerActivityLifecycleCallbacks(this.lifecycleCallbacks = new LifecycleCallbacks());
        ProcessLifecycleOwner.get().getLifecycle().addObserver(foregroundListener);

        registerCancelReceiver();
    }

    /**
     * Android calls onTerminate only in emulated environments, never on a production device.
     * There, the EventBus and receiver registrations last for the whole process.
     */
    @Override
    public void onTerminate() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(cancelReceiver);
        super.onTerminate();
    }

    private boolean alarmInProgress = false;
    private PollsResponse pollsResponse;
    private final ArrayList<HomeMenuItem> menuItems = new ArrayList<>();

    /**
     * Set when the home screen starts sending an alarm; nothing clears it while the process
     * lives.
     */
    public boolean isAlarmInProgress() {
        return alarmInProgress;
    }

    public void setAlarmInProgress(boolean alarmInProgress) {
        this.alarmInProgress = alarmInProgress;
    }

    /**
     * The pending polls last answered for this device.
     */
    public PollsResponse getPollsResponse() {
        return pollsResponse;
    }

    public void setPollsResponse(PollsResponse pollsResponse) {
        this.pollsResponse = pollsResponse;
    }

    /**
     * Extra entries of the home screen's side menu; it shows the first one.
     */
    public ArrayList<HomeMenuItem> getMenuItems() {
        return menuItems;
    }

    /**
     * Applies a login just stored with setLoginResponse, as login() does: the account's images
     * and its tracking mode.
     */
    public void applyConfiguration(Context context) {
        downloadImages(context instanceof DownloadListener ? (DownloadListener) context : null);
        updateTrackingService();
    }

    /**
     * Starts the work that follows a login, as login() does.
     */
    public void startServices() {
        new ContactSyncTask().start(null);
        new PushTokenUploadTask().start(null);
        new GeofenceSyncTask().start(null);
        scheduleHeartBeat(0);
        Intent intent = new Intent("NOTIFICATION_FILTER");
        intent.putExtra("showBadge", false);
        sendBroadcast(intent);
        fetchGroupInfo();
    }

    /**
     * Moves the app to the server a login named (host with scheme, port). The stored server was
     * cleared by resetServerConfig, so the user's name and phone come from that login.
     */
    public void updateServer(String oldHost, String oldPort, String host, String port) {
        Log.d("@-RenvaTroApp", "Cambiando de " + oldHost + ":" + oldPort + " a " + host + ":" + port);
        saveServerConfig(host, port, getReaderConfig().getServerName(), getReaderConfig().getServerPhone());
        ServerPrefs.setServerUrl(host);
        ServerPrefs.setServerPort(port);
        ApiClient.reset();
        GroupApiClient.reset();
    }

    public void setLastLicenseCheck(long lastLicenseCheck) {
        SharedPreferences PREFS = getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
        SharedPreferences.Editor PREFS_EDITOR = PREFS.edit();
        PREFS_EDITOR.putLong("LAST_LICENSE_CHECK", lastLicenseCheck);
        PREFS_EDITOR.apply();
    }
}
