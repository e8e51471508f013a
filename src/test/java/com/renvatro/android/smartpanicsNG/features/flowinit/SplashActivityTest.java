/*
 * Robolectric tests of SplashActivity's start routes. These are a first run through the language
 * screen to registration, a device the server already knows logging in to Home, and a returning
 * user's launch extras passed on to Home. A connection link filling the registration form and the
 * lock-screen check at start are tested too. Each test launches the splash with AppRun.launch and
 * follows the next started activity with AppRun.next, or only reads its intent with
 * AppRun.nextIntent. languageChosen stores a language first, so the splash skips the language
 * screen.
 */
package com.renvatro.android.smartpanicsNG.features.flowinit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.ConfigStore;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.Language;
import com.renvatro.android.smartpanicsNG.features.connection.ConnectionSecondStepActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.settings.ConfigLanguageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.util.Locale;

import state.AppState;
import support.AppRun;
import utils.AppUtils;
import xf.AlarmTypes;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The account the stub server and AppRun.login use; the known-device test expects the splash
     * to save these from the server.
     */
    private static final String NAME = "Ana Lopez";
    private static final String PHONE = "1155550101";

    /**
     * The intent a home-screen launcher sends.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The language chosen earlier, as the language screen stores it. */
    private static void languageChosen() {
        RenvaTroApplication.getInstance().setLanguageAndSave(new Language("Español", "es"), true);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "es")
    public void firstRunAsksForTheLanguageThenForNameAndPhone() {
        AppRun.useStubServer();
        SplashActivity splash = AppRun.launch(SplashActivity.class, launcher());
        // The splash shows the app name and version.
        assertEquals("AlertaDelta2 V24.08.09", text(splash, R.id.tvAppVersion));

        // A phone in Spanish; the user chooses English.
        Activity language = AppRun.next(splash);
        assertTrue(language instanceof ConfigLanguageActivity);
        language.findViewById(R.id.btnEnglish).performClick();
        assertTrue(AppState.isLanguageConfigured());
        // Choosing English both marks the language as configured and switches the default Locale.
        assertEquals("en", Locale.getDefault().getLanguage());

        // Back on the splash the server doesn't know this device yet: the user registers, in English.
        Activity again = AppRun.next(language);
        assertTrue(again instanceof SplashActivity);
        Activity registration = AppRun.next(again);
        assertTrue(registration instanceof ConnectionSecondStepActivity);
        // The registration screen is already in English.
        assertEquals("Start", text(registration, R.id.tvNombre));
        // A push token is stored during the first run.
        assertFalse(RenvaTroApplication.getConfig().getPushToken().isEmpty());
    }

    @Test
    public void deviceTheServerKnowsLogsInByItselfAndGoesHome() {
        languageChosen();
        AppRun.useStubServer();
        // Registers this device's id as the account's Imei, so the server recognises it at the
        // splash.
        AppRun.send("PUT", "/rest/smartpaniccuenta/1", "{\"Imei\":\"" + AppUtils.getDeviceId(RenvaTroApplication.getInstance()) + "\"}");
        try {
            Intent home = AppRun.nextIntent(AppRun.launch(SplashActivity.class, launcher()));
            assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        } finally {
            AppRun.send("PUT", "/rest/smartpaniccuenta/1", "{\"Imei\":\"356938035643809\"}");
        }
        // The name and phone were saved from the server's answer during the automatic login.
        assertEquals(NAME, RenvaTroApplication.getServerConfig().getName());
        assertEquals(PHONE, RenvaTroApplication.getServerConfig().getPhone());
    }

    @Test
    public void returningUserGoesHomeWithTheAlarmAndNotificationOfTheLaunch() {
        languageChosen();
        AppRun.login(NAME, PHONE);
        // The launch extras: an alarm to send, no countdown, and a push action.
        Intent widget = launcher().putExtra("alarm_to_send", AlarmTypes.ALARM_A).putExtra("no_countdown", true)
                .putExtra("action", "SURVEY");

        Intent home = AppRun.nextIntent(AppRun.launch(SplashActivity.class, widget));
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(AlarmTypes.ALARM_A, home.getStringExtra("alarm_to_send"));
        assertTrue(home.getBooleanExtra("no_countdown", false));
        // The "action" extra reaches Home renamed as "push_action".
        assertEquals("SURVEY", home.getStringExtra("push_action"));
        assertTrue(AppState.isConfigured());
    }

    @Test
    public void linkWithAConnectionCodeFillsNameAndPhoneOfTheRegistration() {
        // A phone that has a server stored opens the link: the name and phone of the code stay.
        languageChosen();
        AppRun.useStubServer();
        // The code is "/", server url, "/", name, "/", phone, URI-encoded into the link's code
        // parameter.
        String code = "/" + AppRun.serverUrl() + "/" + NAME + "/" + PHONE;
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/connect?code=" + Uri.encode(code)));

        Activity registration = AppRun.next(AppRun.launch(SplashActivity.class, link));
        assertTrue(registration instanceof ConnectionSecondStepActivity);
        assertEquals(NAME, text(registration, R.id.inputName));
        assertEquals(PHONE, text(registration, R.id.inputTelefono));
    }

    @Test
    public void lockScreenCheckOnStartClosesTheAppWhenCancelledAndOpensHomeWhenPassed() {
        languageChosen();
        AppRun.login(NAME, PHONE);
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        ConfigStore config = RenvaTroApplication.getConfig();
        // As the security settings store it: the check turned on, asked at app start.
        app.saveConfiguration("true", config.getTimer(), config.getBackground(), config.getSound(),
                config.getSosOnPowerButton(), config.getRepeatSound());
        app.saveSecurityCounters(1, 0, 0, 0);
        ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
        // The device must report itself secure, or there is no credential confirmation to ask for.
        keyguard.setIsKeyguardSecure(true);
        keyguard.setIsDeviceSecure(true);
        keyguard.setIsDeviceSecure(0, true);

        SplashActivity cancelled = AppRun.launch(SplashActivity.class, launcher());
        Intent unlock = AppRun.nextIntent(cancelled);
        assertTrue(unlock.getAction().startsWith(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL));
        shadowOf(cancelled).receiveResult(unlock, Activity.RESULT_CANCELED, null);
        // A cancelled check finishes the splash without starting anything.
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(cancelled).getNextStartedActivity());

        // A fresh splash is launched for the passing case, since the first one is finishing.
        SplashActivity passed = AppRun.launch(SplashActivity.class, launcher());
        unlock = AppRun.nextIntent(passed);
        shadowOf(passed).receiveResult(unlock, Activity.RESULT_OK, null);
        assertEquals(HomeActivity.class.getName(), shadowOf(passed).getNextStartedActivity().getComponent().getClassName());
    }
}
