/*
 * Keeps a foreground service that listens to Flic 2 buttons and turns a button hold into a panic
 * alarm. The nested UpdateReceiver and BootUpReceiver start it for a logged-in session with
 * Bluetooth enabled. onCreate posts the foreground notification, initializes FlicClient and builds
 * the shared static listener. Each start without STOP_ACTION re-attaches that listener to every
 * button from ButtonManager and connects those in state 0. A hold either signals the test screen
 * or, while no alarm is running, picks alarm codes from the session action in sendAlarm and hands
 * a queued send task to the application's alarm service. The static alarmRunning flag blocks
 * further alarms until an ALARM_FINISHED broadcast clears it.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton.service;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.media.AlarmNotificationBuilder;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.btbutton.SelectActionBtActivity;

import flic2.ButtonListener;
import flic2.FlicButton;
import flic2.ButtonManager;

import flic.FlicClient;

import logging.DebugLogger;

import app.packet.HybridSendTask;
import app.packet.PacketQueueManager;

import session.Session;

import xf.AlarmTypes;
import common.AppConstants;
import utils.AppUtils;
import util.QueryBuilder;

import java.util.List;

public class Flic2ButtonService extends Service {

    /**
     * Static, so one listener is shared by every instance of this service. It is built in
     * onCreate, which Android runs before onStartCommand attaches it to buttons.
     */
    private static ButtonListener buttonListener;
    /**
     * Set in startForegroundNotification during onCreate and used again in onDestroy to cancel the
     * same notification.
     */
    private AlarmNotificationBuilder notificationHelper;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Public and static, so it is one flag for the whole process. A hold that sends an alarm sets
     * it to true, and only alarmFinishedReceiver sets it back to false; while it is true, further
     * holds are only logged.
     */
    public static boolean alarmRunning;

    /**
     * Every DebugLogger call slices this into its first 8 and next 6 characters, so getLogId must
     * return at least 14 characters or substring throws StringIndexOutOfBoundsException.
     */
    static String logPrefix = AppUtils.getLogId();

    /**
     * Registered in onStartCommand with RECEIVER_NOT_EXPORTED, so only broadcasts from inside the
     * app reach it; it is the only code that re-enables alarms after one was sent.
     */
    private final BroadcastReceiver alarmFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =  intent.getAction();
          if (action.equals("ALARM_FINISHED")) {
              alarmRunning = false;
          }
        }
    };

    /**
     * Creates a new filter for each registration, matching only the single action that
     * alarmFinishedReceiver handles.
     */
    private static IntentFilter createAlarmFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("ALARM_FINISHED");
        return filter;
    }

    /**
     * Starts the service only for a logged-in session with a Bluetooth adapter that is present and
     * enabled. On API 26 and later startForegroundService is used, which obliges the service to
     * call startForeground soon; onCreate does that before anything else.
     */
    public static class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(Session.isLoggedIn()){
                BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                if (bt != null && bt.isEnabled()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(new Intent(context, Flic2ButtonService.class));
                    } else {
                        context.startService(new Intent(context, Flic2ButtonService.class));
                    }
                }
            }

        }
    }

    /**
     * Same checks and start path as UpdateReceiver: a logged-out session, or Bluetooth that is off
     * or absent, starts nothing.
     */
    public static class BootUpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(Session.isLoggedIn()){
                BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                if (bt != null && bt.isEnabled()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(new Intent(context, Flic2ButtonService.class));
                    } else {
                        context.startService(new Intent(context, Flic2ButtonService.class));
                    }
                }
            }

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a started-only service that clients cannot bind to.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before FlicClient.init so the foreground promise made by startForegroundService is
        // kept as early as possible.
        startForegroundNotification();
        FlicClient.init(this.getApplicationContext(), AppConstants.FLIC_APP_ID, AppConstants.FLIC_APP_SECRET);
        createButtonListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the shared listener from each button so holds no longer reach this instance,
        // then cancels the notification built in onCreate.
        unregisterButtonListeners();
        notificationHelper.cancelNotification(notificationBuilder, getString(R.string.bt_btn));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new DebugLogger().log("flicservice onStartCommand", logPrefix.substring(0,8), logPrefix.substring(8, 14), "", "", "");
        if (intent != null) {
            // Only an intent with this action stops the service; any other intent, including one
            // without an action, re-runs the button setup below.
            if(intent.getAction() != null && intent.getAction().equals(AlarmTypes.STOP_ACTION)) {
                new DebugLogger().log("flicservice onStartcommando stop fore", logPrefix.substring(0,8), logPrefix.substring(8, 14), "", "", "");
                // Removes the notification and leaves the foreground before stopSelf, which leads
                // to onDestroy.
                stopForeground(true);
                stopSelf();
            }
            else {
                new DebugLogger().log("flicservice onstart unregister", logPrefix.substring(0,8), logPrefix.substring(8, 14), "", "", "");
                // The listener attached by an earlier start is removed before connectButtons adds
                // it again, so repeated starts do not stack registrations.
                unregisterButtonListeners();
                connectButtons();
                // Registered on each such start, so that ALARM_FINISHED from the alarm flow can
                // reset alarmRunning.
                ContextCompat.registerReceiver(this, alarmFinishedReceiver, createAlarmFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }
        else{
            // Restarts from START_STICKY can pass a null intent; the buttons and the receiver
            // are then set up as on a plain start.
            new DebugLogger().log("flicservice intentnull", logPrefix.substring(0,8), logPrefix.substring(8, 14), "", "", "");
            return onStartCommand(new Intent(), flags, startId);
        }
        // START_STICKY asks Android to recreate the service after it is killed; that restart is
        // the source of the null-intent case handled above.
        return START_STICKY;
    }

    /**
     * Attaches the listener to every button first, whatever its state, then calls connect only for
     * buttons in state 0. Buttons in state 3 or 1 are skipped, and any other state falls through
     * without a connect.
     */
    private void connectButtons() {
        ButtonManager flicManager = ButtonManager.getInstance();
        List<FlicButton> buttons = flicManager.getButtons();

        for (final FlicButton button : buttons) {
            button.addListener(buttonListener);

            // Only buttons in state 0 (not connected) are connected here
            if (button.getState()  == 3) {
                continue;
            }

            if (button.getState()  == 1) {
                continue;
            }

            if (button.getState()  == 0) {
                // A failing connect is logged with its message and the loop goes on, so one faulty
                // button does not stop the others from being set up.
                try {
                    button.connect();
                }
                catch(Exception e){
                    String msg = e.getMessage();
                    new DebugLogger().log("flicservice button.connect:" + msg, logPrefix.substring(0,8), logPrefix.substring(8, 14), "", "", "");
                }
            }
        }
    }

    /**
     * Replaces the static listener. Holds drive the alarm logic, while connect and disconnect
     * events only show a toast with the button name.
     */
    private void createButtonListener() {

        buttonListener = new ButtonListener() {
            @Override
            public void onClick(FlicButton btn, boolean wasQueued, boolean lastQueued, long timestamp, boolean isClick, boolean isHold) {
                super.onClick(btn, wasQueued, lastQueued, timestamp, isClick, isHold);

                // Order of checks: a hold in test mode goes to the test screen as a local
                // broadcast carrying whether the press was queued. A hold outside test mode with
                // no alarm running may raise an alarm. Everything else, including plain clicks and
                // holds during a running alarm, is only logged.
                if (isHold && AlarmTypes.testInProgress) {
                    Intent i = new Intent("PANIC_BUTTON_CLIKED");
                    i.putExtra("QUEUED", wasQueued);
                    LocalBroadcastManager.getInstance(Flic2ButtonService.this).sendBroadcast(i);
                } else if (isHold && !AlarmTypes.testInProgress && !alarmRunning) {

                    // For a logged-out session the hold ends here with neither an alarm nor a log
                    // entry; an empty session action shows a toast instead of sending.
                    if (Session.isLoggedIn()) {
                        if (!Session.getAction().equals("")) {
                            // Set only when an alarm is sent, so a further hold during this
                            // alarm falls to the log branch.
                            alarmRunning = true;
                            // Start the Alarm Service
                            sendAlarm();
                        } else {
                            Toast.makeText(Flic2ButtonService.this, "El botón no tiene asociada una acción.", Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {

                    new DebugLogger().log("flicservice alarma not fired because isHold:" + isHold + " TEST_MODE:" + AlarmTypes.testInProgress + " ALARM_RUNNING" + alarmRunning, logPrefix.substring(0,8), logPrefix.substring(8, 14), "", "", "");
                }
            }

            @Override // When the device is connected, this method is triggered
            public void onConnect(FlicButton btn) {
                super.onConnect(btn);

                Toast.makeText(Flic2ButtonService.this, String.format("Boton %s conectado", btn.getName()), Toast.LENGTH_SHORT).show();
            }

            @Override // When the device is disconnected, this method is triggered
            public void onDisconnect(FlicButton btn) {
                super.onDisconnect(btn);

                Toast.makeText(Flic2ButtonService.this, String.format("Boton %s desconectado", btn.getName()), Toast.LENGTH_SHORT).show();
            }
        };
    }

    private void unregisterButtonListeners() {
        ButtonManager flicManager = ButtonManager.getInstance();
        List<FlicButton> buttons = flicManager.getButtons();
        for (FlicButton button : buttons) {
            button.removeListener(buttonListener);
        }
    }

    /**
     * Builds the persistent notification, which opens SelectActionBtActivity when tapped, and
     * moves the service to the foreground under notification id 400.
     */
    private void startForegroundNotification() {

        // Create Notification
        Intent notificationIntent = new Intent(this, SelectActionBtActivity.class);
        // FLAG_IMMUTABLE provides the mutability flag that Android 12 and later require on every
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        notificationHelper = new AlarmNotificationBuilder(getApplicationContext());
        String infoText = notificationHelper.getStatusText();
        // Merges this button's label into the shared status text. An empty status becomes just the
        // label, and a status "A" becomes "A - " followed by the label. A status that already
        // contains the label is kept as is, so the label is never appended twice.
        if (infoText.isEmpty()) {
            infoText = getString(R.string.bt_btn);
        } else if (!infoText.contains(getString(R.string.bt_btn))) {
            infoText += " - " + getString(R.string.bt_btn);
        }

        notificationBuilder = notificationHelper.buildNotification(getText(R.string.app_name).toString(), infoText);

        notificationBuilder.setContentIntent(pendingIntent);
        startForeground(400, notificationBuilder.build());
    }

    /**
     * Maps the session action to a title and to an alarm and cancel code pair from the reader
     * config, with one pair for each of the three alarm types.
     */
    private void sendAlarm() {

        String alarmCode = "",
                alarmTitle = "",
                cancelCode = "";

        // An action matching none of the three types leaves title, code and cancel code empty, yet
        // the alarm service is still started.
        if (Session.getAction().equals(AlarmTypes.TYPE_1)) {
            alarmTitle = AlarmTypes.ALARM_1;
            alarmCode = RenvaTroApplication.getReaderConfig().getSosAlarmCode();
            cancelCode = RenvaTroApplication.getReaderConfig().getSosCancelAlarmCode();
        } else if (Session.getAction().equals(AlarmTypes.TYPE_2)) {
            alarmTitle = AlarmTypes.ALARM_2;
            alarmCode = RenvaTroApplication.getReaderConfig().getFireAlarmCode();
            cancelCode = RenvaTroApplication.getReaderConfig().getFireCancelAlarmCode();
        } else if (Session.getAction().equals(AlarmTypes.TYPE_3)) {
            alarmTitle = AlarmTypes.ALARM_3;
            alarmCode = RenvaTroApplication.getReaderConfig().getAssistanceAlarmCode();
            cancelCode = RenvaTroApplication.getReaderConfig().getAssistanceCancelAlarmCode();
        }

        String query = QueryBuilder.buildQuery(true);

        // The query from QueryBuilder is appended to the handler path. The resulting send task is
        // then wrapped in a new packet queue and passed to startAlarmService, together with the
        // codes and the application's next packet id.
        HybridSendTask onlineSendTask = new HybridSendTask("/handler/SmartPanicsAlarmHandler" + query);

        // Start the Alarm Service
        RenvaTroApplication.getInstance().startAlarmService(alarmTitle, alarmCode, cancelCode,
                PacketQueueManager.getInstance().createQueue(onlineSendTask), RenvaTroApplication.getInstance().nextPacketId());
    }

}
