/*
 * Checks that a signed-in user who opens TermsActivity with the "config" extra sees the terms
 * text, and that rejecting finishes the screen, starts no other activity and leaves
 * LicenseStore.load returning the empty string, so nothing is recorded.
 */
package com.renvatro.android.smartpanicsNG.features.flowinit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import license.LicenseStore;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

    @Test
    public void rejectingTheTermsLeavesTheAppWithoutRecordingThem() {
        AppRun.login("Ana Lopez", "1155550101");
        TermsActivity terms = AppRun.launch(TermsActivity.class, new Intent().putExtra("config", true));
        assertEquals("Servicio de monitoreo de la Central Demo.", ((TextView) terms.findViewById(R.id.tvTerms)).getText().toString());

        terms.findViewById(R.id.btnReject).performClick();
        assertTrue(terms.isFinishing());
        assertNull(shadowOf(terms).getNextStartedActivity());
        assertEquals("", LicenseStore.load());
    }
}
