/*
 * Base for a foreground service that uses the Bluetooth adapter, keeps the paired button's name
 * and UUID, and raises alarms. On creation it registers an AlarmFinishedReceiver for
 * ALARM_FINISHED, starts itself in the foreground with a notification, and restores the button
 * UUID from Session when an action is stored. Subclasses call the check methods before Bluetooth
 * work, saveButton to record a button, and startAlertService to send an alarm. The static
 * alarm-running flag is set true by startAlertService and cleared by the receiver, and every
 * instance shares it.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.media.AlarmNotificationBuilder;
import app.packet.HybridSendTask;
import app.packet.PacketQueueManager;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.btbutton.SelectActionBtActivity;

import logging.DebugLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import session.Session;

import events.AlarmNotifier;

import xf.AlarmTypes;
import util.QueryBuilder;

import app.status.BtButtonStatus;

/**
 * Lint's missing-permission warning is silenced for the whole class, so Bluetooth calls here are
 * not checked at build time; checkBluetoothPermissions is the runtime check.
 */
@SuppressLint("MissingPermission")
public abstract class BaseBtButtonService extends Service {

    /**
     * Entry point that AlarmFinishedReceiver uses as BaseBtButtonService.Companion to reach the
     * static flag.
     */
    public static final Companion Companion = new Companion();

    private static boolean ALARM_RUNNING = false;
    public static final boolean isAlarmRunning() { return ALARM_RUNNING; }
    public static final void setAlarmRunning(boolean value) { ALARM_RUNNING = value; }

    /**
     * Stays false until a subclass calls setSyncCompleted(true); while false, notifySyncFailed
     * posts SYNC_FAILED.
     */
    private boolean syncCompleted;
    /**
     * Gives a 14-digit stamp: characters 0 to 7 are yyyyMMdd and 8 to 13 are HHmmss, which is how
     * showForegroundNotification splits startTime for its log.
     */
    private final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    /**
     * Captured once per instance; it depends on dateFormat being set on the line above, since
     * field initializers run in declaration order.
     */
    private final String startTime = dateFormat.format(new Date());

    /**
     * Null on devices without Bluetooth, a case checkBluetoothEnabled reports.
     */
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    private String buttonName = "";
    private String buttonUuid = "";
    private final BroadcastReceiver alarmReceiver = new AlarmFinishedReceiver();

    /**
     * True only when an adapter exists and is enabled; each failing case shows its own toast and
     * returns false.
     */
    protected final boolean checkBluetoothEnabled() {
        if (bluetoothAdapter == null) {
            String message = getString(R.string.bt_not_device);
            showMessage(message);
            return false;
        } else if (!bluetoothAdapter.isEnabled()) {
            String message = getString(R.string.bt_off_on);
            showMessage(message);
            return false;
        }

        return true;
    }

    /**
     * BLUETOOTH_CONNECT is checked only on API 31 and up, where that permission exists, while fine
     * location is checked on every version; the first missing one shows a message and returns
     * false.
     */
    protected final boolean checkBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            String message = getString(R.string.bt_off_on);
            showMessage(message);
            return false;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String message = getString(R.string.bt_ubi_off);
            showMessage(message);
            return false;
        }

        return true;
    }

    protected final IntentFilter createAlarmFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ALARM_FINISHED");
        return filter;
    }

    protected final BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    protected final String getButtonName() {
        return buttonName;
    }

    protected final String getButtonUuid() {
        return buttonUuid;
    }

    protected final String getStartTime() {
        return startTime;
    }

    protected final BroadcastReceiver getAlarmReceiver() {
        return alarmReceiver;
    }

    protected final void notifyConnected() {
        AlarmNotifier.getInstance().post(BtButtonStatus.CONNECTED);
    }

    /**
     * Updates only the field, unlike saveButton, which also writes to Session.
     */
    protected final void setButtonUuid(@NonNull String buttonUuid) {
        this.buttonUuid = buttonUuid;
    }

    protected final void setSyncCompleted(boolean value) {
        syncCompleted = value;
    }

    /**
     * Writes the pair to Session under both the BtButton keys and the general button keys, and
     * also stores the UUID as the button address.
     */
    protected final void saveButton(@NonNull String buttonUuid, @NonNull String buttonName) {
        this.buttonName = buttonName;
        this.buttonUuid = buttonUuid;
        Session.setBtButtonUuid(buttonUuid);
        Session.setBtButtonName(buttonName);
        Session.setButtonAddress(buttonUuid);
        Session.setButtonName(buttonName);
    }

    /**
     * Once setSyncCompleted(true) has been called, this posts nothing.
     */
    protected final void notifySyncFailed() {
        if (!syncCompleted) {
            AlarmNotifier.getInstance().post(BtButtonStatus.SYNC_FAILED);
        }
    }

    /**
     * Toasts must be shown on the main thread, so the message is posted to a main-looper handler
     * and this can be called from any thread.
     */
    protected final void showMessage(@NonNull final String message) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> Toast.makeText(BaseBtButtonService.this, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Puts the service in the foreground under id 325; tapping the notification opens
     * SelectActionBtActivity. FLAG_IMMUTABLE is required for PendingIntents from API 31. Any
     * exception is logged with startTime split into date and time, then swallowed, so onCreate
     * goes on.
     */
    protected final void showForegroundNotification() {
        try {
            Intent notificationIntent = new Intent(this, SelectActionBtActivity.class);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new AlarmNotificationBuilder(getApplicationContext()).createBuilder(getText(R.string.app_name).toString(), getText(R.string.bt_on).toString());
            builder.setContentIntent(pendingIntent);

            startForeground(325, builder.build());
        } catch (Exception e) {
            new DebugLogger().log("Shownotification " + e.getMessage(),
                    startTime.substring(0, 8), startTime.substring(8, 14), "", "", "");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first and not exported, so only broadcasts from this app can clear the alarm
        // flag.
        ContextCompat.registerReceiver(this, alarmReceiver, createAlarmFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        showForegroundNotification();

        // Only the UUID is restored here; buttonName stays empty until saveButton runs.
        if (!Session.getAction().isEmpty()) {
            buttonUuid = Session.getBtButtonUuid();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    /**
     * Marks the alarm as running before sending, then maps the stored button action to an alarm
     * type and its event and cancel codes.
     */
    protected final void startAlertService() {
        Log.d("CancelIntent", "startAlertService");

            BaseBtButtonService.setAlarmRunning(true);

            String selectedDescription, alarmCode, cancelCode;

            // QueryBuilder.build(true) is appended to this path to form the request that the
            // HybridSendTask carries.
            final String ALERT_CONTEXT = "/handler/SmartPanicsAlarmHandler";
            // Panic uses the SOS code pair, medical the assistance pair and fire the fire pair,
            // all read from the reader config.
            if (Objects.equals(Session.getAction(), AlarmTypes.BT_ACTION_PANIC)) {
                selectedDescription = AlarmTypes.ALARM_PANIC;
                alarmCode = RenvaTroApplication.getReaderConfig().getSosAlarmCode();
                cancelCode = RenvaTroApplication.getReaderConfig().getSosCancelAlarmCode();
            } else if (Objects.equals(Session.getAction(), AlarmTypes.BT_ACTION_MEDICAL)) {
                selectedDescription = AlarmTypes.ALARM_MEDICAL;
                alarmCode = RenvaTroApplication.getReaderConfig().getAssistanceAlarmCode();
                cancelCode = RenvaTroApplication.getReaderConfig().getAssistanceCancelAlarmCode();
            } else if (Objects.equals(Session.getAction(), AlarmTypes.BT_ACTION_FIRE)) {
                selectedDescription = AlarmTypes.ALARM_FIRE;
                alarmCode = RenvaTroApplication.getReaderConfig().getFireAlarmCode();
                cancelCode = RenvaTroApplication.getReaderConfig().getFireCancelAlarmCode();
            } else {
                // An unknown or missing action still sends an alarm, with an empty description and
                // empty codes.
                selectedDescription = "";
                alarmCode = "";
                cancelCode = "";
            }
            // The id of the queue made for this request is passed on to the alarm service.
            long queueId = PacketQueueManager.getInstance().createQueue(new HybridSendTask(ALERT_CONTEXT + QueryBuilder.build(true)));
            // A fresh packet id from the application goes along with the queue id.
            RenvaTroApplication.getInstance().startAlarmService(selectedDescription, alarmCode, cancelCode, queueId,
                    RenvaTroApplication.getInstance().nextPacketId());

    }

    /**
     * Instance wrappers over the static flag methods; the private constructor leaves the Companion
     * field as the only instance.
     */
    public static final class Companion {

        public final boolean isAlarmRunning() {
            return BaseBtButtonService.isAlarmRunning();
        }

        public final void setAlarmRunning(boolean value) {
            BaseBtButtonService.setAlarmRunning(value);
        }

        private Companion() {}
    }

}
