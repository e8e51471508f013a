/*
 * Robolectric tests of the utilities tab and the alerts date filter. withPageAlert adds a page
 * alert to the account on the test server, signs in, clicks the utilities tab, and stores Home and
 * the tab's view in fields that the tests and button read. Its finally block restores the account
 * and the device even if run throws. The first test checks the permission request, the visible
 * options, the compose intent, the vibration and the filled-in page URL. The third test turns
 * location off to reach the settings prompt. The date test is separate and uses a fresh login.
 */
package app.alerts2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.renvatro.android.smartpanicsNG.features.talerts.AlertaComposeActivity;

import app.alerts.DateFilterView;
import app.notification.NotificationCenterScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.AppRun;
import utils.AppUtils;

/**
 * The utilities tab: the account's alerts as buttons; one with a code opens the compose screen,
 * one without opens its page in the tab's web view with the session's values filled in.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsFragmentTest {

    /**
     * These are set by withPageAlert before run is called, and the test lambdas read them.
     */
    private HomeActivity home;
    private View tab;

    /**
     * Gives the account a third alert, without a code, whose page takes the device, the user and
     * the position; logs in as Ana on this install and opens the utilities tab. The account's
     * alerts and Ana's device are put back once run has run.
     */
    private void withPageAlert(Runnable run) throws Exception {
        JSONObject config = HomeSession.rows("cuentas").getJSONObject(0).getJSONObject("Config");
        // This deep copy is taken before the alerts array changes and is wrapped as a PUT body, so
        // the finally block can send back the untouched config.
        String original = new JSONObject().put("Config", new JSONObject(config.toString())).toString();
        // The {imei}, {username}, {latitud} and {longitud} placeholders are the parts the URL
        // check in the first test expects to see filled in.
        config.getJSONArray("alerts").put(new JSONObject().put("name", "Mapa del barrio").put("description", "").put("port", 0)
                .put("url", AppRun.serverUrl() + "/handler/AlertaHTML?Id=1&imei={imei}&usuario={username}&lat={latitud}&lng={longitud}"));
        // The server changes before the sign-in, so the login and heartbeat bring back the new
        // alert.
        AppRun.send("PUT", "/rest/cuentas/1", new JSONObject().put("Config", config).toString());
        try {
            // The heartbeat brings the account's flag for the utilities tab.
            NotificationCenterScreen.signIn(NotificationCenterScreen.ANA, true);
            home = HomeSession.open(new Intent());
            TabLayout tabs = home.findViewById(R.id.sliding_tabs);
            ViewPager pager = home.findViewById(R.id.pager);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                // A tab is matched by comparing the pager's page title with the upper-cased
                // utilities string. The tab's own view is then clicked, as a user would.
                if (home.getString(R.string.utilities).toUpperCase().contentEquals(pager.getAdapter().getPageTitle(i))) {
                    tabs.getTabAt(i).view.performClick();
                }
            }
            // Only a resumed AlertsFragment counts, so the wait ends when the tab is active, not
            // merely created.
            AppRun.waitUntil("utilities tab", () -> {
                for (androidx.fragment.app.Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof AlertsFragment && fragment.isResumed()) {
                        tab = fragment.getView();
                    }
                }
                return tab != null;
            });
            run.run();
        } finally {
            AppRun.send("PUT", "/rest/cuentas/1", original);
            // Like the account restore above, this is sent even when run fails.
            AppRun.send("PUT", "/rest/smartpaniccuenta/1", "{\"Imei\":\"356938035643809\"}");
        }
    }

    /**
     * Each option is a container, and its first child is the clickable button.
     */
    private View button(int option) {
        return ((ViewGroup) tab.findViewById(option)).getChildAt(0);
    }

    @Test
    public void anAlertWithACodeComposesAndOneWithoutOpensItsFilledInPageAfterAFix() throws Exception {
        withPageAlert(() -> {
            // Camera and microphone are asked for together.
            assertTrue(java.util.Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions)
                    .containsAll(java.util.Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)));
            // With the added third alert, option3 is shown and option4 stays hidden.
            assertTrue(tab.findViewById(R.id.option3).isShown());
            assertFalse(tab.findViewById(R.id.option4).isShown());

            // option1 holds the alert with a code, so a click starts the compose activity carrying
            // that code.
            button(R.id.option1).performClick();
            Intent compose = shadowOf(home).getNextStartedActivity();
            assertEquals(AlertaComposeActivity.class.getName(), compose.getComponent().getClassName());
            assertEquals("SPA1", compose.getStringExtra("EXTRA_ALERT_CODE"));

            // A long press vibrates, then acts as a tap: the page waits for the phone's position.
            button(R.id.option3).performLongClick();
            // The shadow vibrator records the length of the last vibration, which must be 500 ms.
            assertEquals(500, shadowOf((Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
            assertTrue(tab.findViewById(R.id.cvWv).isShown());
            WebView page = tab.findViewById(R.id.wvPage);
            // Positions are reported repeatedly until the web view has loaded something, because
            // the page load waits for a fix.
            HomeSession.reportPositionUntil(-34.6037, -58.3816, "page", () -> shadowOf(page).getLastLoadedUrl() != null);
            String url = shadowOf(page).getLastLoadedUrl();
            // url serves as the failure message. The placeholders must have become the device
            // IMEI, the user's full name and the reported coordinates.
            assertTrue(url, url.contains("imei=" + AppUtils.getImei(home) + "&usuario=Ana Lopez&lat=-34.6037&lng=-58.3816"));

            // Closing hides the web view card and shows the alert buttons again.
            tab.findViewById(R.id.btnCerrar).performClick();
            assertFalse(tab.findViewById(R.id.cvWv).isShown());
            assertTrue(tab.findViewById(R.id.fra_alerts_view_alerts).isShown());
        });
    }

    @Test
    public void aFromDateOnTheToDateMovesTheToDateADayOnAndShowsIt() {
        HomeSession.login();
        // The filter is built directly on a freshly opened Home rather than taken from the tab.
        DateFilterView filter = new DateFilterView(HomeSession.open(new Intent()), "Fecha", 1);
        // The from-picker opens on the to-date, now; taken as it is, it moves the to-date.
        filter.findViewById(R.id.date_from).performClick();
        AppRun.waitUntil("date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The from-date stays -1 until a date is taken.
        AppRun.waitUntil("date taken", () -> filter.getDateFrom() != -1);
        // The to-date must be exactly one day later, 24 × 60 × 60 × 1000 = 86,400,000 ms.
        assertEquals(filter.getDateFrom() + 24 * 60 * 60 * 1000L, filter.getDateTo());
        assertFalse(((TextView) filter.findViewById(R.id.date_to)).getText().toString().isEmpty());
    }

    @Test
    public void withLocationOffThePageAlertOffersTheLocationSettings() throws Exception {
        withPageAlert(() -> {
            LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
            // Both the GPS and network providers are off, so no location source is enabled.
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
            button(R.id.option3).performClick();
            // Confirming the dialog must open the system's location-source settings.
            ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmDialog).performClick();
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        });
    }
}
