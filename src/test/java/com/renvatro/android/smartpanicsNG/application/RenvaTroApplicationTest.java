/*
 * Robolectric tests of the application object. An alarm posted on the EventBus while no screen is
 * started opens the map screen once a screen comes forward, and a cancelled one opens nothing.
 * Server settings saved twice are read back from the database with the later values. A
 * power-button SOS whose foreground start is refused starts no alarm service, and a visible
 * tracking start launches the tracking service. A login whose user the server no longer knows
 * shows a dialog on the home screen, and its OK button closes that screen. Every test uses the
 * singleton from getInstance() and the static settings holders, so each test sets whatever state
 * it reads.
 */
package com.renvatro.android.smartpanicsNG.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.hilt.work.HiltWorkerFactory;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.WorkManager;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.domain.AlarmData;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.renvatro.android.smartpanicsNG.features.settings.ConfigLanguageActivity;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;
import com.renvatro.android.smartpanicsNG.service.impl.TrackingNewService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;

import java.lang.reflect.Field;
import java.time.Duration;

import server.ServerPrefs;
import support.AppRun;
import xf.AlarmTypes;

@RunWith(RobolectricTestRunner.class)
public class RenvaTroApplicationTest {

    /**
     * The process lifecycle outlives each test's application in the test JVM: it follows the
     * screens of the first test's application, and those other tests left started count as
     * started. It goes to the background as on a phone and follows this application's screens.
     */
    private static void processInBackground(RenvaTroApplication app) throws ReflectiveOperationException {
        // The cast gives access to the process-package methods of the concrete class that are
        // called below.
        ProcessLifecycleOwner process = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        // Only needed when an earlier test left the shared process lifecycle started or resumed.
        if (process.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            // Both counters are forced to 1, so the single pause and stop below bring them to zero
            // and the lifecycle really leaves STARTED. With a higher leftover count the stop would
            // only decrement it.
            for (String counter : new String[]{"startedCounter", "resumedCounter"}) {
                Field field = ProcessLifecycleOwner.class.getDeclaredField(counter);
                field.setAccessible(true);
                field.setInt(process, 1);
            }
            process.activityPaused$lifecycle_process();
            // Sends ON_PAUSE now rather than after the library's delayed runnable, so the stop
            // that follows finds the pause already sent and dispatches ON_STOP.
            process.dispatchPauseIfNeeded$lifecycle_process();
            process.activityStopped$lifecycle_process();
        }
        // From here on, activities of this test's application drive the process lifecycle.
        process.attach$lifecycle_process(app);
    }

    @Test
    public void alarmArrivingInTheBackgroundOpensWhenTheAppComesForwardUnlessCancelled() throws Exception {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        processInBackground(app);
        // WorkManager must already be configured with Hilt's worker factory.
        assertTrue(WorkManager.getInstance(app).getConfiguration().getWorkerFactory() instanceof HiltWorkerFactory);

        // Posted while the process is in the background, so nothing may open yet.
        EventBus.getDefault().post(new AlarmData(1, 7, "SPFA", "SPFC", AlarmTypes.ALARM_C));
        assertNull(shadowOf(app).getNextStartedActivity());
        // setup() starts and resumes a screen, bringing the process forward. That is the moment
        // the pending alarm must be opened.
        ActivityController<ConfigLanguageActivity> screen = Robolectric.buildActivity(ConfigLanguageActivity.class).setup();
        // The map intent carries the alarm's first code as "code" and its type as "alarm".
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(MapAlarmsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("SPFA", map.getStringExtra("code"));
        assertEquals(AlarmTypes.ALARM_C, map.getStringExtra("alarm"));

        // Stopping the only screen sends the process back to the background. Idling one second
        // lets the lifecycle's delayed dispatch run before the next alarm is posted.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        EventBus.getDefault().post(new AlarmData(1, 8, "SPPA", "SPPC", AlarmTypes.ALARM_A));
        // The cancel comes after the post, so it must drop an alarm that is already pending.
        app.cancelAlarmBroadcast();
        shadowOf(Looper.getMainLooper()).idle();
        // Coming forward again must start nothing, because the second alarm was cancelled.
        screen.start();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void storedServerAndSettingsAreReadBackAtTheNextStart() {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        // Two saves in a row, and the assertions below expect the second call's values. A name
        // with an apostrophe and an accented letter must come back unchanged.
        app.saveServerConfig("http://10.0.0.5", "8080", "Ana O'Neil", "1155550101");
        app.saveServerConfig("http://127.0.0.1", "9090", "María O'Neil", "1155550102");
        // Per the assertions, the first argument comes back as the PIN and 30 comes back as the
        // timer.
        app.saveConfiguration("true", 30, 1, 0, 0, 1);
        // A new process starts with empty holders, filled from the database.
        RenvaTroApplication.getServerConfig().setIp(null);
        RenvaTroApplication.getServerConfig().setName(null);
        RenvaTroApplication.getConfig().setPin(null);

        // Refills the cleared holders from what the two save calls stored.
        app.loadConfigFromDatabase();
        ServerSettings server = RenvaTroApplication.getServerConfig();
        assertEquals("http://127.0.0.1", server.getIp());
        assertEquals("9090", server.getPort());
        assertEquals("María O'Neil", server.getName());
        assertEquals("1155550102", server.getPhone());
        assertEquals("true", RenvaTroApplication.getConfig().getPin());
        assertEquals(30, RenvaTroApplication.getConfig().getTimer());
    }

    /** A phone that refuses to start the tracking service from the background. */
    @Implements(className = "android.app.ContextImpl")
    public static class RefusingTrackingStart extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent service) {
            // Only the tracking service is refused; any other foreground start goes through the
            // normal shadow.
            if (TrackingNewService.class.getName().equals(service.getComponent().getClassName())) {
                // This is the exception newer Android versions throw for a foreground start from
                // the background.
                throw new ForegroundServiceStartNotAllowedException("not in the foreground");
            }
            return super.startForegroundService(service);
        }
    }

    @Test
    @Config(shadows = RefusingTrackingStart.class)
    public void powerButtonSosThatCannotStartRaisesNoAlarm() {
        // Enabling SOS on the power button makes updatePowerButtonService try to start services.
        // With the shadow above, the tracking start throws.
        RenvaTroApplication.getConfig().setSosOnPowerButton(1);
        RenvaTroApplication.getInstance().updatePowerButtonService();
        // The refused start must not go on to raise an alarm.
        assertNull(HomeSession.startedService(AlarmBackgroundService.class));
    }

    @Test
    public void aVisibleTrackingStartStartsTheTrackingService() {
        // true asks for a visible start.
        RenvaTroApplication.getInstance().startTrackingService(true);
        assertNotNull(HomeSession.startedService(TrackingNewService.class));
    }

    @Test
    public void aLoginThatFindsNoAccountAsksOnTheHomeScreenAndEndsTheSession() {
        HomeSession.login();
        HomeSession.grantPermissions();
        HomeActivity home = HomeSession.open(new Intent());
        // The server knows the stored user no more.
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        // The stored server is the stub server on its real port, with a user it does not know.
        app.saveServerConfig("http://127.0.0.1", String.valueOf(AppRun.server().port()), "Nadie", "1100000000");
        ServerPrefs.setServerUrl("http://127.0.0.1");
        // The login runs asynchronously, so the test waits for the dialog instead of checking at
        // once.
        app.login();
        AppRun.waitUntil("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.nak_message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's context wraps the home activity itself, not the application, so it is shown
        // on the home screen.
        assertSame(home, ((ContextWrapper) dialog.getContext()).getBaseContext());
        // Confirming the dialog must end the session by finishing the home screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil("home closed", home::isFinishing);
    }
}
