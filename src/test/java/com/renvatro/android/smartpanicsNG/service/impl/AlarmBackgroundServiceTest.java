/*
 * Follows one panic alarm through AlarmBackgroundService: the start from the map screen's service
 * request, the foreground notification, an audio clip uploaded and linked to the alarm event, and
 * position broadcasts kept inside the app. It then pauses and restarts the audio by broadcast,
 * cancels from the notification, and checks that a late position raises nothing. The test reads
 * the service's filePath and recorder fields directly. tearDown destroys the service only while an
 * alarm is still current.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.util.List;

import support.AppRun;
import xf.AlarmTypes;

@RunWith(RobolectricTestRunner.class)
public class AlarmBackgroundServiceTest {

    private ServiceController<AlarmBackgroundService> service;

    @After
    public void tearDown() {
        // Skips destroy when no alarm is current.
        if (AlarmBackgroundService.currentAlarm != null) {
            service.destroy();
        }
    }

    @Test
    public void panicAlarmSendsPositionsAndAudioUntilCancelledFromItsNotification() throws Exception {
        HomeSession.login();
        HomeSession.grantPermissions();
        shadowOf(RenvaTroApplication.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent open = new Intent(RenvaTroApplication.getInstance(), MapAlarmsActivity.class)
                .putExtra("code", "SPPA").putExtra("cancelCode", "SPPC").putExtra("alarm", AlarmTypes.ALARM_A);
        MapAlarmsActivity map = AppRun.launch(MapAlarmsActivity.class, open);
        service = Robolectric.buildService(AlarmBackgroundService.class,
                shadowOf(RenvaTroApplication.getInstance()).getNextStartedService()).create().startCommand(0, 1);
        AlarmBackgroundService running = service.get();
        Notification notification = shadowOf(running).getLastForegroundNotification();
        assertEquals(running.getString(R.string.panic), shadowOf(notification).getContentText());

        // The microphone fills the first clip while positions come in.
        String clip = running.filePath;
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // 2048 bytes, so the clip uploaded with the first alarm event is not empty.
            out.write(new byte[2048]);
        }
        HomeSession.reportPositionUntil(-34.6037, -58.3816, "alarm event", () -> HomeSession.event("SPPA") != null);
        AppRun.waitUntil("clip linked", () -> HomeSession.event("SPPA").optString("audioId").endsWith(".mp3"));
        // Matches on the clip's file name, the part after the last slash.
        assertTrue(HomeSession.rows("files").toString().contains(clip.substring(clip.lastIndexOf('/') + 1)));
        // The map screen shows the position; it and the contacts' position go to this app alone.
        assertEquals("-34.60370, -58.38160 (± 12 m)", ((TextView) map.findViewById(R.id.tvAlarmPosition)).getText().toString());
        for (Intent sent : shadowOf(running).getBroadcastIntents()) {
            if (sent.hasExtra("POSITION_LATITUDE") || sent.hasExtra("latitude")) {
                // Each broadcast carrying a position must be limited to the app's own package.
                assertEquals(running.getPackageName(), sent.getPackage());
            }
        }

        // Recording a video in the compose screen pauses the audio: the clip's 10 s end without
        // a new clip, and it records again after, with a new recorder (the old one freed).
        AppRun.waitUntil("the next clip", () -> running.filePath != null);
        MediaRecorder recorder = running.recorder;
        String paused = running.filePath;
        running.sendBroadcast(new Intent("com.renvatro.android.AlertaDelta2.service.impl.PauseAudioService"));
        shadowOf(Looper.getMainLooper()).idle();
        // 10.5 seconds of real time, just past the clip's 10 s, with the main looper idled before
        // and after.
        Thread.sleep(10_500);
        shadowOf(Looper.getMainLooper()).idle();
        // An unchanged path means no new clip was started while paused.
        assertEquals(paused, running.filePath);
        running.sendBroadcast(new Intent("com.renvatro.android.AlertaDelta2.service.impl.RestartAudioService"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(recorder, running.recorder);
        // The old recorder object must be released once a new one replaces it.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

        // The notification's first action is the cancel.
        notification.actions[0].actionIntent.send();
        AppRun.waitUntil("restoration", () -> HomeSession.event("SPPC") != null);
        assertTrue(shadowOf(running).isStoppedBySelf());
        AppRun.waitUntil("map closed", map::isFinishing);

        // A position that was on its way when the user cancelled raises the alarm no more.
        running.onPositionChanged(null, -58.3816, -34.6037, 12f, "gps", 0f, 0f);
        List<Intent> sent = shadowOf(running).getBroadcastIntents();
        // The last broadcast must still be ALARM_FINISHED, so the late position sent no alarm.
        assertEquals("ALARM_FINISHED", sent.get(sent.size() - 1).getAction());
    }
}
