/*
 * Tests raising a fire alarm from Home's grid. raiseFireAlarm long-presses the third grid item,
 * confirms the dialog and launches the MapAlarmsActivity that Home starts. The
 * AlarmBackgroundService start that Home asked for is then run by hand through a
 * ServiceController, which tearDown destroys. The first test reports GPS fixes until the server
 * has the SPFA event, then checks the map's status and position. The second logs in as the second
 * seeded account, whose siren is on, and checks that the fire clip plays.
 */
package com.renvatro.android.smartpanicsNG.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.Language;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import dialogs.AlarmConfirmationDialog;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class RaiseAlarmTest {

    /**
     * Kept in a field so that tearDown destroys the service even when an assertion fails. It stays
     * null if a test failed before building it.
     */
    private ServiceController<AlarmBackgroundService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void fireAlarmIsConfirmedThenRunsAndShowsItsPositionOnTheMap() throws Exception {
        HomeSession.login();
        HomeSession.grantPermissions();
        HomeActivity home = HomeSession.open(new Intent());
        MapAlarmsActivity screen = raiseFireAlarm(home);
        assertEquals("Incendio", ((TextView) screen.findViewById(R.id.tvAlarmTitle)).getText().toString());
        // Robolectric only records service starts, so the recorded intent is fetched here, with
        // SPFA to raise and SPFC to cancel.
        Intent start = HomeSession.startedService(AlarmBackgroundService.class);
        assertEquals("SPFA", start.getStringExtra("CODE"));
        assertEquals("SPFC", start.getStringExtra("CANCEL_CODE"));

        // startCommand(0, 1) passes no flags and start id 1.
        service = Robolectric.buildService(AlarmBackgroundService.class, start).create().startCommand(0, 1);
        // Fixes keep arriving until the SPFA event reaches the server. Its latitude, -34.6037, is
        // stored with seven decimals as "-34.6037000".
        HomeSession.reportPositionUntil(-34.6037, -58.3816, "alarm event", () -> HomeSession.event("SPFA") != null);
        assertEquals("-34.6037000", HomeSession.event("SPFA").getJSONObject("positioninfo").getString("latitude"));
        AppRun.waitUntil("sent", () -> screen.getString(R.string.alarm_status_sent).equals(
                ((TextView) screen.findViewById(R.id.tvAlarmStatus)).getText().toString()));
        // The screen prints five decimals, so -34.6037 and -58.3816 read "-34.60370, -58.38160".
        assertTrue(((TextView) screen.findViewById(R.id.tvAlarmPosition)).getText().toString().startsWith("-34.60370, -58.38160"));
    }

    /** Confirms the fire alarm in Home's grid and opens the map screen that Home starts for it. */
    private static MapAlarmsActivity raiseFireAlarm(HomeActivity home) {
        RecyclerView grid = home.findViewById(R.id.rvAlarms);
        // The grid needs more than two children, because index 2, the third alarm, is the fire
        // alarm.
        AppRun.waitUntil("alarm grid", () -> grid.getChildCount() > 2);
        // A long press, not a plain click, opens the confirmation dialog.
        HomeSession.longPress(grid.getChildAt(2));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlarmConfirmationDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSendAlarm).performClick();
        // Sending from the dialog makes Home start the map screen. That intent is then launched as
        // a real activity so its views can be read.
        Intent map = shadowOf(home).getNextStartedActivity();
        assertEquals(MapAlarmsActivity.class.getName(), map.getComponent().getClassName());
        return AppRun.launch(MapAlarmsActivity.class, map);
    }

    @Test
    public void fireAlarmOfAnAccountWithTheSirenOnPlaysTheFireClip() {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        // Gives the siren resource a 60-second duration, so the shadow player can prepare and play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.fire_truck_siren),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        MediaPlayer[] siren = new MediaPlayer[1];
        // The create listener stores the player the service makes. The one-element array lets the
        // lambda assign it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> siren[0] = player);
        // The second seeded account sounds the siren every 5 minutes.
        app.setLanguageAndSave(new Language("Español", "es"), false);
        AppRun.login("Diego Sosa", "1155550104");
        HomeSession.grantPermissions();
        raiseFireAlarm(HomeSession.open(new Intent()));

        service = Robolectric.buildService(AlarmBackgroundService.class, HomeSession.startedService(AlarmBackgroundService.class)).create().startCommand(0, 1);
        // Playing starts asynchronously after the service's start command, so it is awaited before
        // the resource is checked.
        AppRun.waitUntil("the siren", () -> siren[0] != null && siren[0].isPlaying());
        assertEquals(R.raw.fire_truck_siren, shadowOf(siren[0]).getSourceResId());
    }
}
