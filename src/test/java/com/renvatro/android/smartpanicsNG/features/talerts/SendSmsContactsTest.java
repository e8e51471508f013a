package com.renvatro.android.smartpanicsNG.features.talerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

import support.AppRun;
import tasks.ContactSyncTask;
import xf.AlarmTypes;

@RunWith(RobolectricTestRunner.class)
public class SendSmsContactsTest {

    private ServiceController<AlarmBackgroundService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void aPanicAlarmTextsEachContactWhoWantsItOncePerComposeScreen() {
        // A phone whose SIM sends SMS, with SMS backup on and the contacts the server keeps for the user.
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        HomeSession.login();
        HomeSession.grantPermissions();
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        app.setSmsBackupEnabled(1);
        boolean[] synced = new boolean[1];
        new ContactSyncTask().start(result -> synced[0] = Boolean.TRUE.equals(result));
        AppRun.waitUntil("contacts", () -> synced[0]);

        // The panic alarm runs, and the user opens an alert's compose screen meanwhile.
        Intent open = new Intent(app, MapAlarmsActivity.class)
                .putExtra("code", "SPPA").putExtra("cancelCode", "SPPC").putExtra("alarm", AlarmTypes.ALARM_A);
        AppRun.launch(MapAlarmsActivity.class, open);
        int before = alarmEvents();
        service = Robolectric.buildService(AlarmBackgroundService.class,
                HomeSession.startedService(AlarmBackgroundService.class)).create().startCommand(0, 1);
        AppRun.launch(AlertaComposeActivity.class, new Intent(app, AlertaComposeActivity.class)
                .putExtra("EXTRA_NAME", "Reportar luminaria").putExtra("EXTRA_ICON", "")
                .putExtra("EXTRA_ALERT_CODE", "SPA1").putExtra("EXTRA_TITLE", "Reportar luminaria"));

        ShadowSmsManager sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
        HomeSession.reportPositionUntil(-34.6037, -58.3816, "the SMS", () -> sms.getLastSentMultipartTextMessageParams() != null);
        // marta and jorge want the panic alarm (lucia is another user's contact): each gets it, from the last one on.
        assertTrue(ShadowLog.getLogsForTag("DebugLogger").stream().anyMatch(line -> line.msg.contains("SEND SMS TO CONTACT jorge lopez (1144440002)")));
        assertEquals("1144440001", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("Alarma PANIC. Mi ubicación: https://maps.google.com/?q=-34.6037,-58.3816",
                String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));

        // The next position (20 s later) sends the alarm again, but this screen texts nobody else.
        sms.clearLastSentMultipartTextMessageParams();
        HomeSession.reportPositionUntil(-34.6037, -58.3816, "second alarm event", () -> alarmEvents() >= before + 2);
        assertNull(sms.getLastSentMultipartTextMessageParams());
    }

    private static int alarmEvents() {
        return HomeSession.rows("events").toString().split("\"eventCID\":\"SPPA\"", -1).length - 1;
    }
}
