package com.renvatro.android.smartpanicsNG.features.btbutton.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;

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

    @Test
    public void aBeaconFoundByTheScanIsSavedAndItsPressRaisesTheChosenAlarmOnceUntilTheAlarmFinishes() {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        HomeSession.login();
        HomeSession.grantPermissions();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Session.setAction(AlarmTypes.ACTION_FIRE);
        Robolectric.buildService(KbeaconButtonService.class, new Intent(ServiceAction.START_SCAN.name())).create().startCommand(0, 1);

        Beacon beacon = BeaconManager.getInstance(app).advertise("D0:3F:27:00:44:01", -50);
        assertEquals("D0:3F:27:00:44:01", Session.getBtButtonUuid());

        beacon.press();
        Intent alarm = HomeSession.startedService(AlarmBackgroundService.class);
        assertEquals(AlarmTypes.FIRE, alarm.getStringExtra("ALARM"));
        assertEquals("SPFA", alarm.getStringExtra("CODE"));
        beacon.press();
        assertNull(HomeSession.startedService(AlarmBackgroundService.class));

        app.sendBroadcast(new Intent("ALARM_FINISHED").setPackage(app.getPackageName()));
        AppRun.waitUntil("the alarm finished", () -> !BaseBtButtonService.isAlarmRunning());
        beacon.press();
        assertEquals(AlarmTypes.FIRE, HomeSession.startedService(AlarmBackgroundService.class).getStringExtra("ALARM"));
        app.sendBroadcast(new Intent("ALARM_FINISHED").setPackage(app.getPackageName()));
        AppRun.waitUntil("the alarm finished", () -> !BaseBtButtonService.isAlarmRunning());
    }
}
