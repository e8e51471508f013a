/*
 * Checks KbeaconButtonService both from app start and after a system restart. The first test
 * switches the account to KBeacon buttons, launches the splash screen and runs the scan service it
 * requested. It then advertises a beacon and chooses the fire action in settings. It checks that
 * the beacon's address was saved, that one press raises the fire alarm, that a second press does
 * nothing and that a press after ALARM_FINISHED raises it again. The second test restarts the
 * service with a null intent and expects the same alarm.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.btbutton.SelectActionBtActivityTest;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsScreen;
import com.renvatro.android.smartpanicsNG.receiver.BTAlarmReceiverTest;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ka.Beacon;
import ka.BeaconManager;
import session.Session;
import support.AppRun;
import xf.AlarmTypes;
import yb.ServiceAction;

@RunWith(RobolectricTestRunner.class)
public class KbeaconButtonServiceTest {

    /**
     * Holds what accountUsesKbeaconButtons returned so it can be restored after the test; it stays
     * null when the second test runs.
     */
    private String accountConfig;

    /**
     * Runs after each test even when the test fails, so the account change made in the first test
     * is undone.
     */
    @After
    public void restoreAccount() {
        BTAlarmReceiverTest.restoreAccount(accountConfig);
    }

    @Test
    public void aKbeaconAccountPairsItsFirstBeaconFromTheStartAndItsPressRaisesTheChosenAlarmOnceUntilTheAlarmFinishes() throws Exception {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        accountConfig = BTAlarmReceiverTest.accountUsesKbeaconButtons();
        HomeActivity home = SettingsScreen.openHome();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppRun.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // Launching the splash screen only records the scan service start; its action must be
        // START_SCAN, and the test then runs the service from that intent.
        Intent start = HomeSession.startedService(KbeaconButtonService.class);
        assertEquals(ServiceAction.START_SCAN.name(), start.getAction());
        Robolectric.buildService(KbeaconButtonService.class, start).create().startCommand(0, 1);

        Beacon beacon = BeaconManager.getInstance(app).advertise("D0:3F:27:00:44:01", -50);
        SettingsScreen.openSettings(home);
        SelectActionBtActivityTest.choose(home, "INCENDIO");
        // The first row saved for the account carries the advertised beacon's address, showing the
        // first beacon seen was the one paired.
        assertEquals("D0:3F:27:00:44:01", SelectActionBtActivityTest.rows(home).getJSONObject(0).getString("srb_button_uuid"));

        beacon.press();
        Intent alarm = HomeSession.startedService(AlarmBackgroundService.class);
        assertEquals(AlarmTypes.FIRE, alarm.getStringExtra("ALARM"));
        assertEquals("SPFA", alarm.getStringExtra("CODE"));
        // Pressed again while the first alarm runs: no further start of the alarm service.
        beacon.press();
        assertNull(HomeSession.startedService(AlarmBackgroundService.class));

        app.sendBroadcast(new Intent("ALARM_FINISHED").setPackage(app.getPackageName()));
        AppRun.waitUntil("the alarm finished", () -> !BaseBtButtonService.isAlarmRunning());
        // Once the flag clears, the same beacon raises the fire alarm again.
        beacon.press();
        assertEquals(AlarmTypes.FIRE, HomeSession.startedService(AlarmBackgroundService.class).getStringExtra("ALARM"));
        app.sendBroadcast(new Intent("ALARM_FINISHED").setPackage(app.getPackageName()));
        AppRun.waitUntil("the alarm finished", () -> !BaseBtButtonService.isAlarmRunning());
    }

    @Test
    public void restartedByTheSystemWithoutAnIntentTheServiceMonitorsAgain() {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        HomeSession.login();
        HomeSession.grantPermissions();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Session.setAction(AlarmTypes.ACTION_FIRE);
        Robolectric.buildService(KbeaconButtonService.class).create().get().onStartCommand(null, Service.START_FLAG_RETRY, 1);

        // The restart carries no action extra; the alarm type comes from the action stored in the
        // session.
        BeaconManager.getInstance(app).advertise("D0:3F:27:00:44:02", -50).press();
        assertEquals(AlarmTypes.FIRE, HomeSession.startedService(AlarmBackgroundService.class).getStringExtra("ALARM"));
        app.sendBroadcast(new Intent("ALARM_FINISHED").setPackage(app.getPackageName()));
        AppRun.waitUntil("the alarm finished", () -> !BaseBtButtonService.isAlarmRunning());
    }
}
