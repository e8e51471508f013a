/*
 * Creates the alarm widget, checks that its button reads "Pánico", and taps it. It follows the
 * started splash screen into Home, where the alarm confirmation dialog is confirmed. It checks
 * that the map screen opens with code SPPA. With the alarm background service then running,
 * opening Home again must start the map screen again. The service is kept in a field so tearDown
 * destroys it even when an assertion fails.
 */
package com.renvatro.android.smartpanicsNG.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import dialogs.AlarmConfirmationDialog;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    /**
     * Stays null until late in the test, and tearDown skips it then.
     */
    private ServiceController<AlarmBackgroundService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void theWidgetsPanicButtonOpensTheAppOnThePanicAlarm() {
        HomeSession.login();
        HomeSession.grantPermissions();
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget inflates widget_alarm for the provider, and getViewFor returns that
        // inflated view by the widget id.
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_alarm);
        TextView button = widgets.getViewFor(id).findViewById(R.id.widgetAlarmButton);
        assertEquals("Pánico", button.getText().toString());

        button.performClick();
        // The button's tap starts SplashActivity rather than Home directly.
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        SplashActivity splash = AppRun.launch(SplashActivity.class, tap);
        Intent[] home = new Intent[1];
        // The one-element array keeps the first activity the splash starts, which becomes Home's
        // launch intent.
        AppRun.waitUntil("home", () -> (home[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // The alarm of the launch intent is confirmed as Home's own buttons are.
        HomeActivity screen = AppRun.launch(HomeActivity.class, home[0]);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlarmConfirmationDialog);
        // Confirming the dialog is what starts the map screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSendAlarm).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(MapAlarmsActivity.class.getName(), map.getComponent().getClassName());
        // The map screen receives the panic code SPPA in its "code" extra.
        assertEquals("SPPA", map.getStringExtra("code"));

        // While the panic alarm runs, Home brings its map back when it shows again.
        AppRun.launch(MapAlarmsActivity.class, map);
        // The service is built from the start intent HomeSession reports for it, then created and
        // given one start command.
        service = Robolectric.buildService(AlarmBackgroundService.class, HomeSession.startedService(AlarmBackgroundService.class)).create().startCommand(0, 1);
        // Home is opened with an empty intent, so the map start comes from the running alarm and
        // not from the intent.
        Intent again = shadowOf(HomeSession.open(new Intent())).getNextStartedActivity();
        assertEquals(MapAlarmsActivity.class.getName(), again.getComponent().getClassName());
    }
}
