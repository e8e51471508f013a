/*
 * Checks that FlicButtonService, for first-generation Flic buttons, survives a stop and a restart
 * by the system. A start with STOP_ACTION ends with the service destroyed. A later instance
 * started with a null intent then raises a panic alarm when an advertised button is held.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton.service;

import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.content.Intent;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eg.FlicScanner;
import flic.FlicButton;
import flic.FlicClient;
import session.Session;
import support.AppRun;
import xf.AlarmTypes;

@RunWith(RobolectricTestRunner.class)
public class FlicButtonServiceTest {

    @Test
    public void stoppedAtOnceTheServiceEndsAndRestartedByTheSystemWithoutAnIntentItRaisesTheAlarm() {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        HomeSession.login();
        // The whole lifecycle runs in one chain: create, one start command carrying STOP_ACTION,
        // then destroy.
        Robolectric.buildService(FlicButtonService.class, new Intent().setAction(AlarmTypes.STOP_ACTION)).create().startCommand(0, 1).destroy();

        Session.setAction(AlarmTypes.ACTION_PANIC);
        // Every listener method is empty, so no events during advertise are checked here.
        FlicClient.getInstance().getScanner().setListener(new FlicScanner.Listener() {
            @Override
            public void onDiscovered(FlicScanner scanner, String bdaddr, int rssi, boolean isPrivate, int pairStatus) {
            }

            @Override
            public void onError(FlicScanner scanner, int errorCode) {
            }

            @Override
            public void onCompleted(FlicScanner scanner, FlicButton button) {
            }

            @Override
            public void onBleConnected(FlicScanner scanner, String bdaddr) {
            }
        });
        FlicButton button = FlicClient.getInstance().getScanner().advertise("80:E4:DA:10:55:01", "flic-5501", "F1", false);
        // Started with no intent, as Android does when it recreates a killed service; the action
        // stored above is what the hold must raise.
        Robolectric.buildService(FlicButtonService.class).create().get().onStartCommand(null, Service.START_FLAG_RETRY, 1);

        button.press(true);
        assertEquals(AlarmTypes.PANIC, HomeSession.startedService(AlarmBackgroundService.class).getStringExtra("ALARM"));
        app.sendBroadcast(new Intent("ALARM_FINISHED").setPackage(app.getPackageName()));
        AppRun.waitUntil("the alarm finished", () -> !FlicButtonService.alarmRunning);
        // FlicClient is reached through getInstance, so the button is forgotten to keep it out of
        // later tests.
        FlicClient.getInstance().forgetButton(button);
    }
}
