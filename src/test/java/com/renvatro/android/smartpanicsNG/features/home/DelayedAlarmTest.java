/*
 * Robolectric tests of the delayed "on my way" alarm started from Home. setUp signs in, grants
 * permissions, opens Home and pauses the Choreographer. The first test opens the countdown dialog
 * by long-pressing the second alarm tile; the second asks the application directly. Either way,
 * startOnMyWayService checks the service start intent HomeSession recorded, runs OnMyWayService
 * itself and returns the CancelDelayedAlarmDialog the service shows. Tests then fire, extend or
 * cancel the alarm and check the started services, activities and recorded events. tearDown
 * unpauses the Choreographer and destroys the service when one was built.
 */
package com.renvatro.android.smartpanicsNG.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;
import com.renvatro.android.smartpanicsNG.service.impl.OnMyWayService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.alerts.CancelDelayedAlarmDialog;
import countdown.AlarmCountdownDialog;
import support.AppRun;
import xf.AlarmTypes;

@RunWith(RobolectricTestRunner.class)
public class DelayedAlarmTest {

    private HomeActivity home;
    /**
     * Set by startOnMyWayService; tearDown destroys it only when a test got that far.
     */
    private ServiceController<OnMyWayService> onMyWay;

    @Before
    public void setUp() {
        HomeSession.login();
        HomeSession.grantPermissions();
        home = HomeSession.open(new Intent());
        // The delayed-alarm screen's title blinks for as long as it shows: frames only as the clock moves.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        ShadowChoreographer.setPaused(false);
        if (onMyWay != null) {
            onMyWay.destroy();
        }
    }

    @Test
    public void onMyWayAlarmCountsDownTakesFiveMoreMinutesAndFiresNowOntoTheMap() {
        RecyclerView grid = home.findViewById(R.id.rvAlarms);
        // At least two tiles, since the one at index 1 is pressed.
        AppRun.waitUntil("alarm grid", () -> grid.getChildCount() > 1);
        HomeSession.longPress(grid.getChildAt(1));
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertTrue(countdown instanceof AlarmCountdownDialog);
        countdown.findViewById(R.id.btnMoreMinutes).performClick();
        // One extra-minutes click shows 20 min.
        assertEquals("20 min", ((TextView) countdown.findViewById(R.id.tvCountdownMinutes)).getText().toString());
        countdown.findViewById(R.id.btnStartCountdown).performClick();

        // 1200 seconds is the 20 minutes chosen above.
        CancelDelayedAlarmDialog delayed = startOnMyWayService(1200);
        assertFalse(countdown.isShowing());
        TextView timer = delayed.findViewById(R.id.labelTimer);
        // The clock may have moved a few seconds before the check, so 19:5x is accepted as well as
        // 20:00.
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("(20:00|19:5\\d)"));
        HomeSession.longPress(delayed.findViewById(R.id.buttonFiveMin));
        // Five more minutes move about 19:5x to 24:5x; the wait polls until the label shows it.
        AppRun.waitUntil("five more minutes", () -> timer.getText().toString().startsWith("24:"));
        HomeSession.longPress(delayed.findViewById(R.id.buttonFireNow));
        AppRun.waitUntil("alarm fired", () -> !delayed.isShowing());

        // Firing now starts the alarm service with the on-the-go alarm and code SPDN, then opens
        // the alarms map on the same alarm.
        Intent alarm = HomeSession.startedService(AlarmBackgroundService.class);
        assertEquals(AlarmTypes.ON_THE_GO, alarm.getStringExtra("ALARM"));
        assertEquals("SPDN", alarm.getStringExtra("CODE"));
        Intent map = shadowOf(home).getNextStartedActivity();
        assertEquals(MapAlarmsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(AlarmTypes.ON_THE_GO, map.getStringExtra("alarm"));
        assertNotNull(HomeSession.event("SPDT"));
        assertNotNull(HomeSession.event("SPDM"));
    }

    @Test
    public void photoIsSentDuringTheCountdownAndTheCountdownIsCancelled() throws Exception {
        // Installs a camera, so the capture intent below has an activity to go to.
        HomeSession.installCamera();
        // 600 seconds, ten minutes.
        CancelDelayedAlarmDialog delayed = startOnMyWayServiceFromApp(600);
        delayed.findViewById(R.id.buttonCamara).performClick();
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written where the capture intent's output Uri points: a 64×48 JPEG in the
        // SmartPanics folder, before RESULT_OK is sent back.
        File photo = new File(home.getExternalFilesDir(null), "SmartPanics/" + output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        AppRun.waitUntil("photo sent", () -> home.getString(R.string.sending_image_ok).equals(ShadowToast.getTextOfLatestToast()));
        // The sent photo appears in the files table and as the imageId of the SPDT event.
        assertTrue(HomeSession.rows("files").toString().contains(photo.getName()));
        assertTrue(HomeSession.event("SPDT").optString("imageId").endsWith(".jpg"));

        delayed.findViewById(R.id.cancelPhotoButton).performClick();
        // Cancelling the photo is reported with the image error toast.
        AppRun.waitUntil("photo cancelled", () -> home.getString(R.string.sending_image_error).equals(ShadowToast.getTextOfLatestToast()));
        HomeSession.longPress(delayed.findViewById(R.id.buttonCancel));
        AppRun.waitUntil("countdown cancelled", () -> !delayed.isShowing());
        // Cancelling the countdown records an SPDC event.
        assertNotNull(HomeSession.event("SPDC"));
    }

    private CancelDelayedAlarmDialog startOnMyWayServiceFromApp(int seconds) {
        // Asks the application to start the service with the countdown in seconds, then runs it as
        // the grid does.
        Bundle extras = new Bundle();
        extras.putInt("ON_MY_WAY_TIME", seconds);
        RenvaTroApplication.getInstance().startOnMyWayService(extras);
        return startOnMyWayService(seconds);
    }

    /** Runs the on-my-way service the app asked for; returns the screen it brings up on Home. */
    private CancelDelayedAlarmDialog startOnMyWayService(int seconds) {
        Intent start = HomeSession.startedService(OnMyWayService.class);
        // Fails when the start intent lacks the time, since the default 0 would then be read.
        assertEquals(seconds, start.getIntExtra("ON_MY_WAY_TIME", 0));
        // The service is run by hand from the recorded start intent, with start id 1.
        onMyWay = Robolectric.buildService(OnMyWayService.class, start).create().startCommand(0, 1);
        // The service shows its screen on Home; the wait polls until it is the latest dialog.
        AppRun.waitUntil("delayed-alarm screen", () -> ShadowDialog.getLatestDialog() instanceof CancelDelayedAlarmDialog);
        return (CancelDelayedAlarmDialog) ShadowDialog.getLatestDialog();
    }
}
