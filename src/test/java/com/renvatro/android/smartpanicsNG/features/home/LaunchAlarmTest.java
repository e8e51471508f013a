package com.renvatro.android.smartpanicsNG.features.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dialogs.AlarmConfirmationDialog;
import session.Session;
import support.AppRun;
import xf.AlarmTypes;

@RunWith(RobolectricTestRunner.class)
public class LaunchAlarmTest {

    @Before
    public void setUp() {
        HomeSession.login();
        HomeSession.grantPermissions();
    }

    @Test
    public void widgetBroadcastAsksForConfirmationAndThePanicButtonSkipsIt() {
        HomeActivity home = HomeSession.open(new Intent());
        home.sendBroadcast(new Intent("com.renvatro.android.AlertaDelta2.WIDGET_ALARM_BROADCAST")
                .setPackage(home.getPackageName()).putExtra("alarm_to_send", AlarmTypes.ALARM_C));
        AppRun.waitUntil("confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlarmConfirmationDialog);

        Session.setAction(AlarmTypes.ACTION_PANIC);
        HomeActivity fromButton = HomeSession.open(new Intent().putExtra("EXTRA_FROM_BUTTON", true));
        Intent map = shadowOf(fromButton).getNextStartedActivity();
        assertEquals(MapAlarmsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("SPPA", map.getStringExtra("code"));
    }
}
