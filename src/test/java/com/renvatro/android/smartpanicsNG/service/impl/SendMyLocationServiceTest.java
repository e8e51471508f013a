/*
 * Runs the SendMyLocationService worker once, with location permission granted. It checks that
 * doWork reports success before any position exists. It then simulates the same GPS position twice
 * and waits until the stub server lists a position for this device's IMEI. Finally it checks that
 * the stored entry is of type TRACKER, carries the simulated latitude and has the description
 * "Test".
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.ListenableWorker;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.AppRun;
import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class SendMyLocationServiceTest {

    @Test
    public void theWorkSendsOneTrackerPositionFromTheNextFix() {
        AppRun.login("Ana Lopez", "1155550101");
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String query = "/rest/search/p_posicionesSP?imei=" + AppUtils.getImei(app);

        // doWork already returns success here, although the position it sends comes from locations
        // simulated afterwards.
        assertEquals(ListenableWorker.Result.success(), AppRun.worker(SendMyLocationService.class).doWork());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-34.6101);
        fix.setLongitude(-58.3902);
        fix.setTime(System.currentTimeMillis());
        // The same location is delivered twice, yet the wait below expects the server to show a
        // total of one position.
        for (int i = 0; i < 2; i++) {
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        }
        AppRun.waitUntil("the position", () -> AppRun.send("GET", query, null).contains("\"total\":1"));

        String sent = AppRun.send("GET", query, null);
        assertTrue(sent, sent.contains("\"type\":\"TRACKER\"") && sent.contains("-34.6101") && sent.contains("\"description\":\"Test\""));
    }
}
