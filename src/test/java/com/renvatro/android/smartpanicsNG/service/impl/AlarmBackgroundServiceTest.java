package com.renvatro.android.smartpanicsNG.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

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

import java.io.FileOutputStream;

import support.AppRun;
import xf.AlarmTypes;

@RunWith(RobolectricTestRunner.class)
public class AlarmBackgroundServiceTest {

    private ServiceController<AlarmBackgroundService> service;

    @After
    public void tearDown() {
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
            out.write(new byte[2048]);
        }
        HomeSession.reportPositionUntil(-34.6037, -58.3816, "alarm event", () -> HomeSession.event("SPPA") != null);
        AppRun.waitUntil("clip linked", () -> HomeSession.event("SPPA").optString("audioId").endsWith(".mp3"));
        assertTrue(HomeSession.rows("files").toString().contains(clip.substring(clip.lastIndexOf('/') + 1)));

        // Recording a video in the compose screen pauses the audio, and it records again after.
        Object recorder = running.recorder;
        running.sendBroadcast(new Intent("com.renvatro.android.AlertaDelta2.service.impl.PauseAudioService"));
        running.sendBroadcast(new Intent("com.renvatro.android.AlertaDelta2.service.impl.RestartAudioService"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(recorder, running.recorder);

        notification.actions[0].actionIntent.send();
        AppRun.waitUntil("restoration", () -> HomeSession.event("SPPC") != null);
        assertTrue(shadowOf(running).isStoppedBySelf());
        AppRun.waitUntil("map closed", map::isFinishing);
    }
}
