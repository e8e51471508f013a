/*
 * Tests how Home launches an alarm that comes from outside its grid. A widget broadcast, or an
 * alarm_to_send extra in the opening intent, shows an AlarmConfirmationDialog. An intent with
 * EXTRA_FROM_BUTTON, with the panic action set in Session beforehand, starts MapAlarmsActivity at
 * once with code SPPA. The last two tests check that this start happens once: not again after a
 * recreate, and not again after Home restarts itself when its login finds changed tabs.
 */
package com.renvatro.android.smartpanicsNG.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
        // The widget's action is delivered to this package, and alarm_to_send names the alarm.
        // Home answers with the confirmation dialog, which is awaited.
        home.sendBroadcast(new Intent("com.renvatro.android.AlertaDelta2.WIDGET_ALARM_BROADCAST")
                .setPackage(home.getPackageName()).putExtra("alarm_to_send", AlarmTypes.ALARM_C));
        AppRun.waitUntil("confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlarmConfirmationDialog);

        // Session's action has to be set before opening, so that EXTRA_FROM_BUTTON leads to the
        // panic alarm; its map is started with code SPPA and no dialog.
        Session.setAction(AlarmTypes.ACTION_PANIC);
        HomeActivity fromButton = HomeSession.open(new Intent().putExtra("EXTRA_FROM_BUTTON", true));
        Intent map = shadowOf(fromButton).getNextStartedActivity();
        assertEquals(MapAlarmsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("SPPA", map.getStringExtra("code"));
    }

    @Test
    public void anAlarmTheAppIsOpenedWithAsksForConfirmationToo() {
        HomeActivity home = HomeSession.open(new Intent().putExtra("alarm_to_send", AlarmTypes.ALARM_C));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlarmConfirmationDialog);
        // Nothing is started, because the alarm waits for the user's confirmation.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void thePanicButtonAlarmIsNotSentAgainWhenThePhoneIsTurned() {
        Session.setAction(AlarmTypes.ACTION_PANIC);
        Intent fromButton = new Intent(RenvaTroApplication.getInstance(), HomeActivity.class).putExtra("EXTRA_FROM_BUTTON", true);
        // The controller is kept so that recreate can rebuild the same activity, as turning the
        // phone does.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, fromButton).setup();
        assertEquals(MapAlarmsActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        home.recreate();
        // The recreated activity finds no new start, so the button alarm was not sent a second
        // time.
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }

    @Test
    public void aRestartAfterTheLoginHappensOnceAndDoesNotSendThePanicButtonAlarmAgain() throws Exception {
        // The account's tabs changed at the central: Home's login restarts it.
        Session.setAction(AlarmTypes.ACTION_PANIC);
        // Cutting the account to its first tab makes Home's login see changed tabs and restart
        // itself, which finishes this instance.
        JSONObject config = HomeSession.rows("cuentas").getJSONObject(0).getJSONObject("Config");
        JSONArray alarmsOnly = new JSONArray().put(config.getJSONArray("FuncionesPrincipales").get(0));
        AppRun.send("PUT", "/rest/cuentas/1", "{\"Config\":" + new JSONObject(config.toString()).put("FuncionesPrincipales", alarmsOnly) + "}");
        try {
            HomeActivity home = HomeSession.open(new Intent().putExtra("EXTRA_FROM_BUTTON", true));
            AppRun.waitUntil("restart", home::isFinishing);
            // The first intent taken is Home's restart, which is kept to open the restarted Home
            // with.
            Intent restart = shadowOf(home).getNextStartedActivity();
            // The start before the restart (latest first) is the alarm's map: Home restarted once.
            assertEquals(MapAlarmsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            // Opening from the restart intent must start nothing further: neither another map nor
            // another restart.
            HomeActivity restarted = HomeSession.open(restart);
            assertNull(shadowOf(restarted).getNextStartedActivity());
        } finally {
            // Puts the seeded config back even when an assertion above failed.
            AppRun.send("PUT", "/rest/cuentas/1", "{\"Config\":" + config + "}");
        }
    }
}
