/*
 * Checks that the service for the paired buttons starts again when BTAlarmReceiver's repeating
 * alarm fires and after a boot broadcast. The two static methods switch account 1 on the server to
 * KBeacon buttons and put back its saved settings; they are public, so other tests can use them
 * too. The field holds the settings taken before the change, and @After restores them.
 * startedServices drains the app's started-service queue, so each call lists only services started
 * since the last call.
 */
package com.renvatro.android.smartpanicsNG.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.Flic2ButtonService;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.FlicButtonService;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.KbeaconButtonService;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import session.Session;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class BTAlarmReceiverTest {

    private final RenvaTroApplication app = RenvaTroApplication.getInstance();
    /**
     * Null until the test changes the account, and then restoreAccount sends nothing.
     */
    private String accountConfig;

    /**
     * The account's buttons are set to KBeacon buttons at the central, as its staff would; returns
     * the account's settings before, for restoreAccount.
     */
    public static String accountUsesKbeaconButtons() throws Exception {
        JSONObject account = new JSONObject(AppRun.send("GET", "/rest/search/cuentas?Id=1", null)).getJSONArray("rows").getJSONObject(0);
        // Taken as text before the put below, since org.json's put changes the same Config object
        // in place.
        String accountConfig = account.getJSONObject("Config").toString();
        // Sends the Config with buttonType set to 6.
        AppRun.send("PUT", "/rest/cuentas/1", "{\"Config\":" + account.getJSONObject("Config").put("buttonType", 6) + "}");
        return accountConfig;
    }

    public static void restoreAccount(String accountConfig) {
        if (accountConfig != null) {
            AppRun.send("PUT", "/rest/cuentas/1", "{\"Config\":" + accountConfig + "}");
        }
    }

    @After
    public void restoreAccount() {
        restoreAccount(accountConfig);
    }

    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        // Takes intents from the queue until it is empty, writing each as "class action". A
        // missing action prints as "null", which the boot check relies on.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getClassName() + " " + intent.getAction());
        }
        return started;
    }

    @Test
    public void thePairedButtonsServiceIsStartedAgainEveryFifteenMinutesAndAfterARestart() throws Exception {
        accountConfig = accountUsesKbeaconButtons();
        HomeSession.login();
        HomeSession.grantPermissions();
        Session.setBtButtonUuid("kbeacon-d03f27001122");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        HomeSession.open(new Intent());

        ShadowAlarmManager.ScheduledAlarm wakeUp = AppRun.scheduledAlarm(BTAlarmReceiver.class);
        // 15 times 60,000 ms is 900,000 ms.
        assertEquals(15 * 60_000L, wakeUp.interval);
        // Drains what login and opening home started, so the next list holds only what the alarm
        // started.
        startedServices();
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(wakeUp);
        AppRun.waitUntil("the wake-up", () -> true);
        List<String> started = startedServices();
        assertTrue(started.toString(), started.contains(KbeaconButtonService.class.getName() + " START_SCAN"));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRun.waitUntil("the boot", () -> true);
        started = startedServices();
        // The boot must start both Flic services with no action.
        assertTrue(started.toString(), started.contains(FlicButtonService.class.getName() + " null")
                && started.contains(Flic2ButtonService.class.getName() + " null"));
    }
}
