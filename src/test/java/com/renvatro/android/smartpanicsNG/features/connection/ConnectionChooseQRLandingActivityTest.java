/*
 * Checks that a device for which the server holds a landing URL is sent from the launcher's splash
 * to the landing screen, which shows that URL in its WebView. The test posts the landing entry
 * keyed by this device's id before launching, so the server already knows it when splash asks. The
 * manual button then continues to the second registration step.
 */
package com.renvatro.android.smartpanicsNG.features.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.Language;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.AppRun;
import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ConnectionChooseQRLandingActivityTest {

    @Test
    public void deviceTheCentralGreetsSeesTheLandingPageThenRegisters() {
        RenvaTroApplication.getInstance().setLanguageAndSave(new Language("Español", "es"), true);
        AppRun.useStubServer();
        String page = AppRun.serverUrl() + "/handler/AlertaHTML?Id=1";
        // The Imei field carries the id the app itself reports for the device, so the server's
        // landing entry matches this phone.
        AppRun.send("POST", "/rest/landing/", "{\"Imei\":\"" + AppUtils.getDeviceId(RenvaTroApplication.getInstance())
                + "\",\"landingUrl\":\"" + page + "\"}");

        Activity landing = AppRun.next(AppRun.launch(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        assertTrue(landing instanceof ConnectionChooseQRLandingActivity);
        // The WebView shadow records the last URL passed to load; nothing is fetched.
        assertEquals(page, shadowOf((WebView) landing.findViewById(R.id.wvLanding)).getLastLoadedUrl());

        landing.findViewById(R.id.buttonManual).performClick();
        // The manual choice leads to the second registration step.
        assertTrue(AppRun.next(landing) instanceof ConnectionSecondStepActivity);
    }
}
