/*
 * Shows a running alarm and lets the user end it. onCreate wires the cancel button's listeners,
 * registers a receiver for the service's position, sent-ok, sent-error and ALARM_FINISHED
 * broadcasts, asks for the map and passes the launching intent to showAlarm, which onNewIntent
 * also calls for later intents. Positions reach the screen only through the receiver: showPosition
 * stores the latest one, and showMarker draws it once both the map and a position exist. Ending
 * the alarm goes from long press to confirmCancel, an optional lock-screen check, cancelAlarm, and
 * finally the ALARM_FINISHED broadcast that finishes the activity.
 */
package com.renvatro.android.smartpanicsNG.features.alarmiamhere;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.chat.ChatActivity;
import com.renvatro.android.smartpanicsNG.features.settings.SeguridadFragment;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;

import java.util.Locale;

import alarms.AlarmsFragment;
import app.packet.HybridSendTask;
import app.packet.PacketQueueManager;
import base.BaseActivity;
import util.QueryBuilder;
import utils.ConfirmHelper;

/**
 * The running alarm: its name, whether its events reach the server, and the position it sends,
 * on a map. Opened for an alarm that is not running yet (extras code, cancelCode, alarm), it
 * starts the alarm service; opened from the service or while an alarm runs, it shows that alarm.
 * A long press on the cancel button ends the alarm, after the device's lock screen when the
 * account asks for it. With push_action START_CHAT the chat opens on top.
 */
public class MapAlarmsActivity extends BaseActivity implements OnMapReadyCallback {

    private static final String TAG = "@-" + MapAlarmsActivity.class.getSimpleName();
    private static final float ZOOM = 16f;

    private GoogleMap map;
    private LatLng position;
    private TextView titleText;
    private TextView statusText;
    private TextView positionText;
    /**
     * longPressed is reset on each touch-down and set by the long click, so the click listener can
     * tell a short tap from the end of a long press.
     */
    private boolean longPressed;

    /**
     * Position updates and send results arrive from the alarm service as broadcasts. Each action
     * updates one view, and ALARM_FINISHED closes the screen.
     */
    private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvatro.android.AlertaDelta2.POSITION_UPDATE_BROADCAST".equals(action)) {
                showPosition(intent);
            } else if ("com.renvatro.android.AlertaDelta2.ALARM_SENT_OK_BROADCAST".equals(action)) {
                statusText.setText(R.string.alarm_status_sent);
            } else if ("com.renvatro.android.AlertaDelta2.ALARM_SENT_ERROR_BROADCAST".equals(action)) {
                statusText.setText(R.string.alarm_status_error);
            } else if ("ALARM_FINISHED".equals(action)) {
                finish();
            }
        }
    };

    public static String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_alarms);
        Log.d(TAG, "onCreate");

        titleText = findViewById(R.id.tvAlarmTitle);
        statusText = findViewById(R.id.tvAlarmStatus);
        positionText = findViewById(R.id.tvAlarmPosition);

        Button cancelButton = findViewById(R.id.btnCancelRunningAlarm);
        // Returning false leaves the event unconsumed, so the button's own click and long-click
        // detection still run after the flag is reset.
        cancelButton.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                longPressed = false;
            }
            return false;
        });
        // Returning true consumes the long press, so the release does not also fire the click. The
        // longPressed check in the click listener guards the same case.
        cancelButton.setOnLongClickListener(view -> {
            longPressed = true;
            confirmCancel();
            return true;
        });
        // A short tap never cancels the alarm; it only shows a hint to keep the button pressed.
        cancelButton.setOnClickListener(view -> {
            if (!longPressed) {
                Toast.makeText(this, R.string.alarm_keep_pressed_cancel, Toast.LENGTH_SHORT).show();
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renvatro.android.AlertaDelta2.POSITION_UPDATE_BROADCAST");
        filter.addAction("com.renvatro.android.AlertaDelta2.ALARM_SENT_OK_BROADCAST");
        filter.addAction("com.renvatro.android.AlertaDelta2.ALARM_SENT_ERROR_BROADCAST");
        filter.addAction("ALARM_FINISHED");
        // The receiver is not exported, so only broadcasts from inside the app reach it. It is
        // registered here and unregistered in onDestroy, and that pairing keeps it from leaking
        // past the activity.
        ContextCompat.registerReceiver(this, alarmReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.alarmMap);
        // The map arrives later in onMapReady. A position broadcast can come before it, which is
        // why showMarker checks both map and position.
        mapFragment.getMapAsync(this);

        showAlarm(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent, not the one that first created the
        // activity.
        setIntent(intent);
        showAlarm(intent);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(alarmReceiver);
        super.onDestroy();
    }

    /**
     * Starts the alarm of the intent unless an alarm already runs, the service sent the intent or
     * the intent only brings the running alarm to the front; with no alarm left to show, the
     * screen closes.
     */
    private void showAlarm(Intent intent) {
        String alarm = intent.getStringExtra("alarm");
        if (alarm == null) {
            // If the intent names no alarm, the title falls back to the running alarm's name, and
            // to "" when none runs.
            alarm = AlarmBackgroundService.currentAlarm != null ? AlarmBackgroundService.currentAlarm.getAlarm() : "";
        }
        titleText.setText(AlarmsFragment.getAlarmTitle(this, alarm));

        // FLAG_ACTIVITY_BROUGHT_TO_FRONT marks a relaunch that only surfaces this screen. With no
        // alarm running there is nothing to show, so the screen closes instead of starting a new
        // alarm.
        boolean broughtToFront = (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
        if (AlarmBackgroundService.currentAlarm == null && broughtToFront) {
            finish();
            return;
        }
        // A new alarm starts only when none runs and the service didn't send this intent. This
        // stops the service's own intent, or a second launch, from starting the alarm twice. The
        // alarm gets a fresh packet queue bound to the alarm handler path and the next packet id.
        if (AlarmBackgroundService.currentAlarm == null && !intent.getBooleanExtra("fromService", false)) {
            long queueId = PacketQueueManager.getInstance().createQueue(new HybridSendTask("/handler/SmartPanicsAlarmHandler" + QueryBuilder.build(true)));
            RenvaTroApplication.getInstance().startAlarmService(alarm, intent.getStringExtra("code"), intent.getStringExtra("cancelCode"),
                    queueId, RenvaTroApplication.getInstance().nextPacketId());
            statusText.setText(R.string.alarm_status_sending);
        }

        // The chat opens on top of this screen, so going back from the chat returns here.
        if ("START_CHAT".equals(intent.getStringExtra("push_action"))) {
            startActivity(new Intent(this, ChatActivity.class));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        showMarker();
    }

    private void showPosition(Intent intent) {
        try {
            // A missing extra makes parseDouble throw, and so does non-numeric text. The catch
            // below turns both into the unknown-position text and keeps the last marker.
            double latitude = Double.parseDouble(intent.getStringExtra("POSITION_LATITUDE"));
            double longitude = Double.parseDouble(intent.getStringExtra("POSITION_LONGITUDE"));
            position = new LatLng(latitude, longitude);
            // Locale.US keeps the decimal point regardless of the device language. For example,
            // latitude 40.416775, longitude -3.70379 and accuracy "12" show as "40.41678, -3.70379
            // (± 12 m)".
            positionText.setText(String.format(Locale.US, "%.5f, %.5f (± %s m)", latitude, longitude, intent.getStringExtra("POSITION_ACCURACY")));
            showMarker();
        } catch (Exception e) {
            positionText.setText(R.string.alarm_position_unknown);
        }
    }

    private void showMarker() {
        if (map != null && position != null) {
            // Clearing first leaves only one marker, the newest position. The camera then centres
            // on it at zoom 16 each time.
            map.clear();
            map.addMarker(new MarkerOptions().position(position));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, ZOOM));
        }
    }

    /**
     * The lock screen is asked for when the account's flag is "true", cancelling is set to need it
     * and the device has one.
     */
    private void confirmCancel() {
        // All three checks must pass: the config's pin flag is the text "true",
        // getAlarmRestorations returns 1, and the device has a secure lock. If any check fails,
        // the alarm cancels at once.
        if (RenvaTroApplication.getConfig().getPin() != null && RenvaTroApplication.getConfig().getPin().equals("true")
                && RenvaTroApplication.getInstance().getAlarmRestorations() == 1
                && SeguridadFragment.DeviceSecurityChecker.isDeviceSecured(this)) {
            ConfirmHelper.requestConfirmation(this, new ConfirmHelper.ConfirmListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    cancelAlarm();
                }
            });
        } else {
            cancelAlarm();
        }
    }

    /**
     * The service sends the restoration event and reports ALARM_FINISHED, which closes the screen.
     */
    private void cancelAlarm() {
        statusText.setText(R.string.alarm_status_cancelling);
        // When no alarm runs, no ALARM_FINISHED will ever come, so the screen closes at once
        // instead of waiting for it.
        if (AlarmBackgroundService.currentAlarm == null) {
            finish();
        } else {
            RenvaTroApplication.getInstance().cancelAlarmBroadcast();
        }
    }
}
