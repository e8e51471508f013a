/*
 * Checks how Flic2ButtonService turns Flic 2 presses into alarms. A hold with no action set only
 * warns with a toast, and a short press raises nothing. A hold starts AlarmBackgroundService with
 * the action's alarm and code. Further holds start nothing until an ALARM_FINISHED broadcast
 * clears Flic2ButtonService.alarmRunning. The second test restarts the service with no intent and
 * still expects a panic alarm.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Service;
import android.content.Intent;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.btbutton.TestButtonActivityTest;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import flic2.ButtonManager;
import flic2.FlicButton;
import session.Session;
import support.AppRun;
import xf.AlarmTypes;

@RunWith(RobolectricTestRunner.class)
public class Flic2ButtonServiceTest {

    @Test
    public void aHoldBeforeAnActionWarnsThenOnlyAHoldRaisesTheButtonsAlarmAndNoOtherUntilItFinishes() {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        HomeSession.login();
        FlicButton button = TestButtonActivityTest.pairedFlic2Button("80:E4:DA:70:55:01");
        button.press(true);
        // No action is stored in the session yet, so the hold only shows this toast.
        assertEquals("El botón no tiene asociada una acción.", ShadowToast.getTextOfLatestToast());
        Session.setAction(AlarmTypes.ACTION_ASSISTANCE);

        button.press(false);
        // press(false) is the short press, which must not start the alarm service.
        assertNull(HomeSession.startedService(AlarmBackgroundService.class));
        button.press(true);
        Intent alarm = HomeSession.startedService(AlarmBackgroundService.class);
        assertEquals(AlarmTypes.ASSISTANCE, alarm.getStringExtra("ALARM"));
        assertEquals("SPMA", alarm.getStringExtra("CODE"));
        // A second hold while the first alarm runs; null shows that no further start of the alarm
        // service was recorded.
        button.press(true);
        assertNull(HomeSession.startedService(AlarmBackgroundService.class));

        // The broadcast is limited to the app's package; the wait then polls the static flag the
        // service keeps.
        app.sendBroadcast(new Intent("ALARM_FINISHED").setPackage(app.getPackageName()));
        AppRun.waitUntil("the alarm finished", () -> !Flic2ButtonService.alarmRunning);
        ButtonManager.getInstance().removeButton(button);
    }

    @Test
    public void restartedByTheSystemWithoutAnIntentTheServiceStillRaisesTheAlarm() {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        HomeSession.login();
        Session.setAction(AlarmTypes.ACTION_PANIC);
        FlicButton button = TestButtonActivityTest.foundFlic2Button("80:E4:DA:70:55:02");
        // A null intent with START_FLAG_RETRY mirrors how Android restarts a service it killed;
        // the button was found by the scan, but no service had been started before.
        Robolectric.buildService(Flic2ButtonService.class).create().get().onStartCommand(null, Service.START_FLAG_RETRY, 1);

        button.press(true);
        assertEquals(AlarmTypes.PANIC, HomeSession.startedService(AlarmBackgroundService.class).getStringExtra("ALARM"));
        app.sendBroadcast(new Intent("ALARM_FINISHED").setPackage(app.getPackageName()));
        AppRun.waitUntil("the alarm finished", () -> !Flic2ButtonService.alarmRunning);
        ButtonManager.getInstance().removeButton(button);
    }
}
