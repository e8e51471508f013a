/*
 * Clears the alarm-running flag shared through BaseBtButtonService when an ALARM_FINISHED
 * broadcast arrives and ignores any other action.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AlarmFinishedReceiver extends BroadcastReceiver {

    /**
     * Package-private, so only code in this package can create one.
     */
    AlarmFinishedReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("ALARM_FINISHED".equals(action)) {
            BaseBtButtonService.Companion.setAlarmRunning(false);
        }
    }
}
