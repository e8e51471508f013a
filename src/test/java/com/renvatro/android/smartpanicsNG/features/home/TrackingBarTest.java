/*
 * Drives Home's tracking bar as a user would. A logged-in session with permissions granted opens
 * Home, and the test checks the bar's two icons. It then turns hide mode on from the long-press
 * menu and asks for an immediate position update. The update is checked twice: first as one
 * WorkManager job tagged with the sending service's class name, then by running that worker
 * directly and waiting until a position row for this device reaches the server.
 */
package com.renvatro.android.smartpanicsNG.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import androidx.work.WorkManager;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.service.impl.SendMyLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.AppRun;
import tracking.TrackingPrefs;

@RunWith(RobolectricTestRunner.class)
public class TrackingBarTest {

    @Test
    public void trackingBarShowsStateSwitchesHideModeAndSendsThePositionNow() throws Exception {
        HomeSession.login();
        HomeSession.grantPermissions();
        HomeActivity home = HomeSession.open(new Intent());
        ImageView tracking = home.findViewById(R.id.ivTracking);
        ImageView distance = home.findViewById(R.id.ivTrackingDistance);
        assertTrue(tracking.isShown());
        // The drawables are identified by the raw resource id that the shadow records for them,
        // not by comparing images.
        assertEquals(2131231278, shadowOf(tracking.getDrawable()).getCreatedFromResId());
        assertEquals(2131231075, shadowOf(distance.getDrawable()).getCreatedFromResId());

        tracking.performLongClick();
        assertTrue(home.findViewById(R.id.llTrackOptHide).isShown());
        home.findViewById(R.id.btnHideMode).performClick();
        assertTrue(TrackingPrefs.isHideModeEnabled());
        // With hide mode on, the tracking icon must come from a different drawable than the one
        // checked before.
        assertEquals(2131231280, shadowOf(tracking.getDrawable()).getCreatedFromResId());

        tracking.performLongClick();
        home.findViewById(R.id.btnUpdatePos).performClick();
        // The work is looked up by the service's class name as its tag, so exactly one job may be
        // queued; a second enqueue fails this count.
        assertEquals(1, WorkManager.getInstance(home).getWorkInfosByTag(SendMyLocationService.class.getName()).get().size());
        // Runs the worker synchronously instead of waiting for WorkManager to schedule it.
        AppRun.worker(SendMyLocationService.class).doWork();
        String device = RenvaTroApplication.getConfig().getImei();
        // Reports a position, then polls the server's position rows until one mentions this
        // device's id.
        HomeSession.reportPositionUntil(-34.6100, -58.3900, "position sent",
                () -> HomeSession.rows("p_posicionesSP").toString().contains(device));
    }
}
