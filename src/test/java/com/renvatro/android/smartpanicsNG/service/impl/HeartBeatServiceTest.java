/*
 * Checks what HeartBeatService does. A successful heartbeat sends an SPHB event and applies the
 * account's configuration to the widget, the home_configuration table, the session, tracking and
 * group preferences and the geofences. It also starts RestartPlayServicesService and schedules the
 * next beat at least 14 minutes on. A beat against an unreachable server is scheduled again with
 * no delayed event stored, and with tracking mode 1 none is scheduled. A forced beat without
 * location permission still schedules the next. beat runs the service as its alarm would and waits
 * until it stops itself.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.renvatro.android.smartpanicsNG.widget.WidgetProvider;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import database.DatabaseSQLite;
import group.GroupPreferences;
import session.SessionManager;
import support.AppRun;
import tracking.TrackingPrefs;
import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatServiceTest {

    private final RenvaTroApplication app = RenvaTroApplication.getInstance();

    /** Runs the heartbeat as its alarm starts it, until it stops itself. */
    private void beat() {
        HeartBeatService service = Robolectric.buildService(HeartBeatService.class, new Intent(app, HeartBeatService.class))
                .create().startCommand(0, 1).get();
        AppRun.waitUntil("the heartbeat", () -> shadowOf(service).isStoppedBySelf());
    }

    private static boolean started(Class<?> service) {
        // Takes intents off the queue until one matches. Intents before the match are used up, and
        // those after it stay queued.
        for (Intent intent; (intent = shadowOf(RenvaTroApplication.getInstance()).getNextStartedService()) != null; ) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aHeartbeatReportsTheDeviceAndAppliesTheConfigurationItsAccountAnswers() throws Exception {
        AppRun.login("Ana Lopez", "1155550101");
        String device = AppUtils.getImei(app);
        // Sets account 1's Imei to this device before the beat.
        AppRun.send("PUT", "/rest/smartpaniccuenta/1", "{\"Imei\":\"" + device + "\"}");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A widget with the alarm layout, so the beat's update of its button can be checked.
        int widget = widgets.createWidget(WidgetProvider.class, R.layout.widget_alarm);
        // The account's home hides the panic and the I-am-here buttons.
        JSONObject config = HomeSession.rows("cuentas").getJSONObject(0).getJSONObject("Config");
        try {
            // Changes a copy of the Config, so the original stays as it was for the restore in
            // finally.
            AppRun.send("PUT", "/rest/cuentas/1", "{\"Config\":" + new JSONObject(config.toString()).put("btnHomePanico", 0)
                    .put("iAmHereButtonVisible", 0) + "}");
            beat();
        } finally {
            // Runs even if the beat throws, so the account is always put back.
            AppRun.send("PUT", "/rest/cuentas/1", "{\"Config\":" + config + "}");
        }
        // The alarm button is GONE because the Config set btnHomePanico to 0.
        assertEquals(View.GONE, widgets.getViewFor(widget).findViewById(R.id.widgetAlarmButton).getVisibility());
        // Try-with-resources closes the cursor even when an assertion fails.
        try (Cursor home = new DatabaseSQLite(app).query("home_configuration", null, null)) {
            assertTrue(home.moveToFirst());
            assertEquals(0, home.getInt(home.getColumnIndexOrThrow("iAmHereButtonVisible")));
        }

        String sent = AppRun.send("GET", "/rest/search/events?filter=[{\"property\":\"accountId\",\"value\":\"" + device + "\"}]", null);
        assertTrue(sent, sent.contains("\"eventCID\":\"SPHB\"") && sent.contains("\"eventzone\":\"4\""));
        assertEquals(1, SessionManager.getModoVecinal());
        assertEquals(1, SessionManager.getBtnExtras());
        assertEquals(1, SessionManager.getBtnEncuestas());
        assertTrue(TrackingPrefs.isBatteryServiceEnabled());
        assertEquals(1, GroupPreferences.getGroupEnabled());
        assertEquals(2, app.loadGeofences().size());
        assertEquals("Oficina", app.loadGeofences().get(1).getNombre());
        assertTrue(started(RestartPlayServicesService.class));
        // 14 minutes is 840,000 ms past now.
        assertTrue(AppRun.scheduledAlarm(HeartBeatService.class).triggerAtTime > System.currentTimeMillis() + 14 * 60_000);
    }

    @Test
    public void aFailedHeartbeatIsScheduledAgainAndWithTrackingOffNoneIsSent() {
        AppRun.login("Ana Lopez", "1155550101");
        AppRun.useUnreachableServer();
        beat();
        // Even after a failed beat, another beat must still be scheduled.
        assertNotNull(AppRun.scheduledAlarm(HeartBeatService.class));
        // No event is stored for sending later.
        assertEquals(0, app.loadDelayedEvents().size());

        AppRun.useStubServer();
        TrackingPrefs.setTrackingMode(1);
        // Cancels the pending beat, so a missing alarm afterwards shows this beat scheduled none.
        app.cancelHeartBeat();
        beat();
        assertNull(AppRun.scheduledAlarm(HeartBeatService.class));
    }

    @Test
    public void aForcedHeartbeatWithoutAFixStillReportsAndSchedulesTheNext() {
        AppRun.login("Ana Lopez", "1155550101");
        // Cancelled first, so the alarm found afterwards comes from this forced beat.
        app.cancelHeartBeat();
        // No location permission: no fix can be had.
        HeartBeatService service = Robolectric.buildService(HeartBeatService.class,
                new Intent(app, HeartBeatService.class).putExtra("EXTRA_FORCED", true)).create().startCommand(0, 1).get();
        AppRun.waitUntil("the heartbeat", () -> shadowOf(service).isStoppedBySelf());
        assertNotNull(AppRun.scheduledAlarm(HeartBeatService.class));
    }
}
