/*
 * Robolectric tests of the server screen, reached from home, then settings, then the server row.
 * openServerScreen does that walk for every test. The tests check the stored connection labels, a
 * connection test that logs in again, goes back to settings and syncs two contacts, closing the
 * screen while the test is still in flight, and an account disabled on the server. Waits poll the
 * UI until the expected fragment or dialog is shown.
 */
package com.renvatro.android.smartpanicsNG.features.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsFragment;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsScreen;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class ServerFragmentTest {

    /**
     * Shared route to the server screen: opens home, opens settings, taps the server row and waits
     * until ServerFragment is the one shown.
     */
    private static HomeActivity openServerScreen() {
        HomeActivity home = SettingsScreen.openHome();
        SettingsScreen.openSettings(home);
        SettingsScreen.click(home, R.id.llServer);
        AppRun.waitUntil("server screen", () -> SettingsScreen.shown(home, ServerFragment.class));
        return home;
    }

    @Test
    public void showsTheConnectionAndItsTestLogsInAgainAndSyncsTheContacts() {
        HomeActivity home = openServerScreen();
        // The IP label shows the stored address with its scheme.
        assertEquals("IP: http://127.0.0.1", ((TextView) home.findViewById(R.id.labelIp)).getText().toString());
        assertTrue(((TextView) home.findViewById(R.id.labelPuerto)).getText().toString().endsWith(": " + AppRun.server().port()));
        assertTrue(((TextView) home.findViewById(R.id.labelName)).getText().toString().endsWith(": Ana Lopez"));
        assertTrue(((TextView) home.findViewById(R.id.labelTelefono)).getText().toString().endsWith(": 1155550101"));

        SettingsScreen.click(home, R.id.buttonTest);
        AppRun.waitUntil("back to settings", () -> SettingsScreen.shown(home, SettingsFragment.class));
        assertEquals(home.getString(R.string.login_ok), ShadowToast.getTextOfLatestToast());
        // The contacts are fetched after the login, so the test waits until the config holds the
        // server's two.
        AppRun.waitUntil("synced contacts", () -> RenvaTroApplication.getConfig().getContacts().size() == 2);
        // Leaving and reopening settings rebuilds the contact list, which must then show two rows.
        home.onBackPressed();
        SettingsScreen.openSettings(home);
        assertEquals(2, ((LinearLayout) home.findViewById(R.id.llContacts)).getChildCount());
    }

    @Test
    public void theScreenClosedBeforeTheTestAnswersLeavesTheSettingsOpen() {
        HomeActivity home = openServerScreen();
        // What the answer's callback throws would end the app on a phone.
        Throwable[] thrown = new Throwable[1];
        // The handler records the error instead of letting it reach the default handler.
        RxJavaPlugins.setErrorHandler(error -> thrown[0] = error);
        try {
            home.findViewById(R.id.buttonTest).performClick();
            // The screen is closed right after the click, before the server can answer.
            SettingsScreen.current(home).getView().findViewById(R.id.btnCerrar).performClick();
            long answered = System.currentTimeMillis() + 4000;
            // The wait ends on an error, or after about four seconds if none comes.
            AppRun.waitUntil("the test's answer", () -> thrown[0] != null || System.currentTimeMillis() > answered);
        } finally {
            // Reset in finally, so the handler is removed even when the wait fails.
            RxJavaPlugins.reset();
        }
        assertNull(thrown[0]);
        assertTrue(SettingsScreen.shown(home, SettingsFragment.class));
    }

    @Test
    public void accountGoneOnTheServerWipesTheConnectionDataAndClosesHome() {
        HomeActivity home = openServerScreen();
        // Disables account 1 on the server, so the next connection test finds no account.
        AppRun.send("PUT", "/rest/cuentas/1", "{\"enabled\":0}");
        try {
            SettingsScreen.click(home, R.id.buttonTest);
            AppRun.waitUntil("no account", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            // Re-enabled in finally, so the account is active again even if the wait times out.
            AppRun.send("PUT", "/rest/cuentas/1", "{\"enabled\":1}");
        }
        assertEquals(home.getString(R.string.no_account), ShadowToast.getTextOfLatestToast());
        // Home stays under the dialog until its accept.
        assertFalse(home.isFinishing());
        String phone = RenvaTroApplication.getServerConfig().getPhone();
        // The stored phone is wiped (null or empty) while the dialog is still open; the message
        // names the actual value.
        assertTrue(phone, phone == null || phone.isEmpty());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the dialog's accept button finishes home.
        AppRun.waitUntil("home closed", home::isFinishing);
    }
}
