/*
 * Takes the dialog title from AlarmsFragment.getAlarmTitle for the given alarm. Both buttons close
 * the dialog, so the user can act on it only once.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import alarms.AlarmsFragment;
import app.alerts.ResultCallback;
import logging.DebugLogger;
import utils.AppUtils;

/**
 * Asks before an alarm is sent. Sending gives the alarm type to the callback; cancelling sends
 * nothing and only logs the alarm with its cancel code.
 */
public class AlarmConfirmationDialog extends Dialog {

    public AlarmConfirmationDialog(Context context, final String alarm, final String cancelCode, final ResultCallback callback) {
        super(context, R.style.CustomDialogTheme);
        setContentView(R.layout.dialog_alarm_confirmation);

        TextView title = findViewById(R.id.tvAlarmTitle);
        title.setText(AlarmsFragment.getAlarmTitle(context, alarm));

        Button sendButton = findViewById(R.id.btnSendAlarm);
        sendButton.setOnClickListener(view -> {
            // Dismissing before the callback closes the dialog even when the callback goes on to
            // open other screens.
            dismiss();
            callback.onResult(alarm);
        });

        Button cancelButton = findViewById(R.id.btnCancelAlarm);
        cancelButton.setOnClickListener(view -> {
            // The timestamp is cut by position: the first eight characters go in as the day and
            // the next six as the hour. These match the yyyyMMdd and HHmmss fields of the log's
            // entries.
            String timestamp = AppUtils.getTimestamp();
            new DebugLogger().logEvent(alarm, timestamp.substring(0, 8), timestamp.substring(8, 14), "ALARM NOT CONFIRMED",
                    RenvaTroApplication.getServerConfig().getName(), cancelCode);
            dismiss();
        });
    }
}
