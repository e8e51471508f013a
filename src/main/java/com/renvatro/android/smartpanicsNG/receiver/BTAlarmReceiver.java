/*
 * On each broadcast, it checks that a button session is active and a login response exists. It
 * then maps the account's button type to one or two services and starts each one only if the
 * application reports it is not already running. The Flic type starts both the Flic and Flic2
 * services in the foreground. Garnet and KBeacon services get the START_SCAN action and a plain
 * start. Any other type does nothing.
 */
package com.renvatro.android.smartpanicsNG.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.btbutton.ValrtService;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.Flic2ButtonService;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.FlicButtonService;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.GarnetButtonService;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.KbeaconButtonService;

import session.Session;
import xf.AlarmTypes;
import yb.ServiceAction;

/**
 * Woken every 15 minutes by the home screen's repeating alarm: while a panic button is paired,
 * the service of the account's button type is started again if the system stopped it.
 */
public class BTAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The login response is needed to read the button type. Without it, nothing is restarted
        // until a later broadcast.
        if (!Session.isButtonActive() || RenvaTroApplication.getLoginResponse() == null) {
            return;
        }
        int buttonType = RenvaTroApplication.getLoginResponse().getConfig().getButtonType();
        if (buttonType == AlarmTypes.FLIC) {
            startIfStopped(context, FlicButtonService.class, null, true);
            startIfStopped(context, Flic2ButtonService.class, null, true);
        } else if (buttonType == AlarmTypes.VALRT) {
            startIfStopped(context, ValrtService.class, null, true);
        } else if (buttonType == AlarmTypes.GARNET) {
            startIfStopped(context, GarnetButtonService.class, ServiceAction.START_SCAN.name(), false);
        } else if (buttonType == AlarmTypes.KBEACON) {
            startIfStopped(context, KbeaconButtonService.class, ServiceAction.START_SCAN.name(), false);
        }
    }

    private static void startIfStopped(Context context, Class<?> service, String action, boolean foreground) {
        // Skipping a running service means a repeated alarm sends it no second start command.
        if (RenvaTroApplication.getInstance().isServiceRunning(service)) {
            return;
        }
        Intent intent = new Intent(context, service);
        // A null action leaves the intent without one, as for the Flic and Valrt services.
        intent.setAction(action);
        // From Android O, a service started from the background has to go through
        // startForegroundService and then call startForeground promptly. Below O, or when
        // foreground is false, a plain start is used.
        if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
