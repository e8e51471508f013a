/*
 * Tests Home's terms panel. setUp logs in, opens Home and waits until the panel shows the
 * account's licence text. One test accepts the terms and checks that LicenseStore keeps that exact
 * text. The other rejects them and checks that a CLNA event from this device reaches the server,
 * that Home finishes and that the stored licence is empty.
 */
package com.renvatro.android.smartpanicsNG.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import license.LicenseStore;
import support.AppRun;
import utils.AppUtils;

/** Home's own terms panel, shown when the account's licence text differs from the one accepted. */
@RunWith(RobolectricTestRunner.class)
public class HomeTermsTest {

    private static final String LICENSE = "Servicio de monitoreo de la Central Demo.";

    /**
     * Opened afresh in setUp for each test.
     */
    private HomeActivity home;

    @Before
    public void setUp() {
        HomeSession.login();
        HomeSession.grantPermissions();
        home = HomeSession.open(new Intent());
        AppRun.waitUntil("terms panel", () -> home.findViewById(R.id.rlTerms).isShown());
        assertEquals(LICENSE, ((TextView) home.findViewById(R.id.tvLicense)).getText().toString());
    }

    @Test
    public void acceptingStoresTheLicenceText() {
        home.findViewById(R.id.btnOk).performClick();
        assertFalse(home.findViewById(R.id.rlTerms).isShown());
        assertEquals(LICENSE, LicenseStore.load());
    }

    @Test
    public void rejectingTellsTheCentralAndLogsOut() {
        home.findViewById(R.id.btn_cancel).performClick();
        // Rejecting first opens a confirmation dialog, and its confirm button carries the
        // rejection through.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmDialog).performClick();
        String device = AppUtils.getDeviceId(home);
        // The event is sent asynchronously, so the server's events table is polled until it
        // contains it.
        AppRun.waitUntil("licence rejection event", () -> sent(HomeSession.rows("events"), "CLNA", device));
        AppRun.waitUntil("home closed", home::isFinishing);
        assertEquals("", LicenseStore.load());
    }

    /**
     * Returns true as soon as any event matches both the eventCID and the accountId. An empty
     * array gives false.
     */
    private static boolean sent(JSONArray events, String code, String device) {
        for (int i = 0; i < events.length(); i++) {
            if (code.equals(events.optJSONObject(i).optString("eventCID")) && device.equals(events.optJSONObject(i).optString("accountId"))) {
                return true;
            }
        }
        return false;
    }
}
