/*
 * Sets the countdown length in whole minutes and starts the on-my-way service with it. The
 * starting value comes from the configured timer alarm, the minus and plus buttons change it by
 * five, and the start button passes seconds and the tracking choice to the application.
 */
package countdown;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.TimerAlarm;

import alarms.AlarmsFragment;
import app.alerts.ResultCallback;
import xf.AlarmTypes;

/**
 * Starts the "on my way" alarm: the user sets in how many minutes it goes off (the configured
 * delay at first, in steps of five) and whether the route is followed to the destination; then
 * OnMyWayService counts down. The callback, when given, gets the seconds chosen.
 */
public class AlarmCountdownDialog extends Dialog {

    private static final int STEP_MINUTES = 5;
    private static final int DEFAULT_MINUTES = 15;

    private int minutes;
    private final TextView minutesText;

    public AlarmCountdownDialog(Activity activity, final ResultCallback callback) {
        super(activity, R.style.CustomDialogTheme);
        setContentView(R.layout.dialog_alarm_countdown);

        TimerAlarm timerAlarm = RenvaTroApplication.getConfig().getTimerAlarm();
        // Integer division drops leftover seconds: 900 s gives 15 minutes and 150 s gives 2. With
        // no timer alarm, or under 60 s, it starts at 15.
        minutes = timerAlarm != null && timerAlarm.getSeconds() >= 60 ? timerAlarm.getSeconds() / 60 : DEFAULT_MINUTES;

        TextView title = findViewById(R.id.tvCountdownTitle);
        title.setText(AlarmsFragment.getAlarmTitle(activity, AlarmTypes.ALARM_B));
        minutesText = findViewById(R.id.tvCountdownMinutes);
        showMinutes();

        findViewById(R.id.btnLessMinutes).setOnClickListener(view -> {
            // This button never takes minutes below 5: 10 becomes 5 and 5 stays. A starting value
            // already under 5, such as 2, cannot be lowered.
            if (minutes > STEP_MINUTES) {
                minutes -= STEP_MINUTES;
                showMinutes();
            }
        });
        findViewById(R.id.btnMoreMinutes).setOnClickListener(view -> {
            // No upper limit is applied.
            minutes += STEP_MINUTES;
            showMinutes();
        });

        final CheckBox trackingCheck = findViewById(R.id.cbTrackingDestination);
        Button startButton = findViewById(R.id.btnStartCountdown);
        startButton.setOnClickListener(view -> {
            Bundle extras = new Bundle();
            // Minutes are sent as seconds, e.g. 20 minutes gives 1200.
            extras.putInt("ON_MY_WAY_TIME", minutes * 60);
            extras.putBoolean("ON_MY_WAY_TRACKING_DESTINATION", trackingCheck.isChecked());
            RenvaTroApplication.getInstance().startOnMyWayService(extras);
            if (callback != null) {
                callback.onResult(minutes * 60);
            }
        });
        // Cancel only closes the dialog; nothing is started.
        findViewById(R.id.btnCancelCountdown).setOnClickListener(view -> dismiss());
    }

    private void showMinutes() {
        minutesText.setText(getContext().getString(R.string.countdown_minutes, minutes));
    }
}
