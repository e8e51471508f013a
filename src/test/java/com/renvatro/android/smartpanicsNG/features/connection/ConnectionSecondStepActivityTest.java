/*
 * Robolectric tests of the registration screen. They cover the permission request before the form,
 * a login that leads to the terms and then home, the refusal for a phone with no account, and a QR
 * invitation read on this screen. setUp sets Spanish and the stub server before every test.
 * Screens are reached with AppRun.next, and leave hides each finished screen so its drawing stops.
 */
package com.renvatro.android.smartpanicsNG.features.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.Language;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;
import com.renvatro.android.smartpanicsNG.features.flowinit.TermsActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import license.LicenseStore;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class ConnectionSecondStepActivityTest {

    /**
     * Terms text for this account: the terms screen must show it, and accepting must store exactly
     * it.
     */
    private static final String LICENSE = "Servicio de monitoreo de la Central Demo.";

    @Before
    public void setUp() {
        RenvaTroApplication.getInstance().setLanguageAndSave(new Language("Español", "es"), true);
        AppRun.useStubServer();
    }

    /**
     * Fills the name and phone fields; the tests then press buttonTest, or check whether it is
     * enabled.
     */
    private static void type(Activity activity, String name, String phone) {
        ((EditText) activity.findViewById(R.id.inputName)).setText(name);
        ((EditText) activity.findViewById(R.id.inputTelefono)).setText(phone);
    }

    /** A finished screen leaves the phone's screen (its scroll bars would otherwise keep redrawing). */
    private static void leave(Activity finished) {
        // Only a screen that is really finishing is hidden, so a wrong flow fails here rather than
        // being masked.
        assertTrue(finished.isFinishing());
        finished.getWindow().getDecorView().setVisibility(android.view.View.GONE);
    }

    @Test
    public void registrationAsksForPermissionsLogsInThenTheAcceptedTermsLeadHome() {
        ConnectionSecondStepActivity registration = AppRun.launch(ConnectionSecondStepActivity.class, new Intent());
        // Without permissions the form is hidden: the first press on btn_comenzar asks for them,
        // and the second press goes on once they are granted.
        assertFalse(registration.findViewById(R.id.inputName).isShown());
        registration.findViewById(R.id.btn_comenzar).performClick();
        String[] asked = shadowOf(registration).getLastRequestedPermission().requestedPermissions;
        // Grants exactly the permissions the screen asked for, as if the user accepted all of
        // them.
        shadowOf(RenvaTroApplication.getInstance()).grantPermissions(asked);
        // Popping this start keeps it from being read later as the next screen.
        shadowOf(registration).getNextStartedActivity(); // the system's permission dialog, answered
        registration.findViewById(R.id.btn_comenzar).performClick();

        type(registration, "Ana Lopez", "1155550101");
        registration.findViewById(R.id.buttonTest).performClick();
        Activity terms = AppRun.next(registration);
        leave(registration);
        assertTrue(terms instanceof TermsActivity);
        assertEquals(LICENSE, ((TextView) terms.findViewById(R.id.tvTerms)).getText().toString());
        // After login, the server config holds the typed name.
        assertEquals("Ana Lopez", RenvaTroApplication.getServerConfig().getName());

        terms.findViewById(R.id.btnAccept).performClick();
        assertEquals(LICENSE, LicenseStore.load());
        Activity splash = AppRun.next(terms);
        leave(terms);
        assertTrue(splash instanceof SplashActivity);
        // Splash's next intent targets HomeActivity; checking the intent is enough, and Home is
        // not launched.
        assertEquals(HomeActivity.class.getName(), AppRun.nextIntent(splash).getComponent().getClassName());
    }

    @Test
    public void phoneWithoutAccountIsToldSoAndStays() {
        // All permissions are granted up front, so the form shows at once, unlike the first test.
        shadowOf(RenvaTroApplication.getInstance()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS,
                android.Manifest.permission.CALL_PHONE, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.POST_NOTIFICATIONS);
        ConnectionSecondStepActivity registration = AppRun.launch(ConnectionSecondStepActivity.class, new Intent());
        type(registration, "Ana Lopez", "11555");
        // A five-digit phone, "11555", leaves the test button disabled.
        assertFalse(registration.findViewById(R.id.buttonTest).isEnabled());

        // A number that passes the form but has no account on the server.
        type(registration, "Ana Lopez", "1100000000");
        registration.findViewById(R.id.buttonTest).performClick();
        AppRun.waitUntil("no account", () -> registration.findViewById(R.id.txNoAccount).isShown());
        assertEquals(registration.getString(R.string.no_account), ShadowToast.getTextOfLatestToast());
        // The refusal keeps the registration screen open.
        assertFalse(registration.isFinishing());
    }

    @Test
    public void qrInvitationReadHereShowsItsServerAndGroup() {
        shadowOf(RenvaTroApplication.getInstance()).grantPermissions(android.Manifest.permission.CAMERA);
        // The extra, with its name as spelled, is set to true on launch.
        ConnectionSecondStepActivity registration = AppRun.launch(ConnectionSecondStepActivity.class,
                new Intent().putExtra("permisisionRequested", true));
        registration.findViewById(R.id.buttonReadQR).performClick();
        Intent scan = shadowOf(registration).getNextStartedActivityForResult().intent;
        shadowOf(registration).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("code", "/" + AppRun.serverUrl() + "/Ana Lopez/1155550101/1/10"));

        Activity data = AppRun.next(registration);
        assertTrue(data instanceof ConnectionFirstStepShowDataActivity);
        assertEquals(String.valueOf(AppRun.server().port()), ((TextView) data.findViewById(R.id.tvPort)).getText().toString());
        assertEquals("1 / 10", ((TextView) data.findViewById(R.id.tvAccount)).getText().toString());
    }
}
