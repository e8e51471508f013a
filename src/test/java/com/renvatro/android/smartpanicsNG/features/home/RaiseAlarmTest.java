package com.renvatro.android.smartpanicsNG.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import dialogs.AlarmConfirmationDialog;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class RaiseAlarmTest {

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
        RecyclerView grid = home.findViewById(R.id.rvAlarms);
        AppRun.waitUntil("alarm grid", () -> grid.getChildCount() > 2);
        HomeSession.longPress(grid.getChildAt(2));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlarmConfirmationDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSendAlarm).performClick();

        Intent map = shadowOf(home).getNextStartedActivity();
        assertEquals(MapAlarmsActivity.class.getName(), map.getComponent().getClassName());
        MapAlarmsActivity screen = AppRun.launch(MapAlarmsActivity.class, map);
        assertEquals("Incendio", ((TextView) screen.findViewById(R.id.tvAlarmTitle)).getText().toString());
        Intent start = HomeSession.startedService(AlarmBackgroundService.class);
        assertEquals("SPFA", start.getStringExtra("CODE"));
        assertEquals("SPFC", start.getStringExtra("CANCEL_CODE"));

        service = Robolectric.buildService(AlarmBackgroundService.class, start).create().startCommand(0, 1);
        HomeSession.reportPositionUntil(-34.6037, -58.3816, "alarm event", () -> HomeSession.event("SPFA") != null);
        assertEquals("-34.6037000", HomeSession.event("SPFA").getJSONObject("positioninfo").getString("latitude"));
        AppRun.waitUntil("sent", () -> screen.getString(R.string.alarm_status_sent).equals(
                ((TextView) screen.findViewById(R.id.tvAlarmStatus)).getText().toString()));
        assertTrue(((TextView) screen.findViewById(R.id.tvAlarmPosition)).getText().toString().startsWith("-34.60370, -58.38160"));
    }
}
