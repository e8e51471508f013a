/*
 * Covers video capture both in the compose screen's own recorder and in the full-screen
 * RecordVideoActivity it falls back to. setUp logs in, allows camera and microphone, and declares
 * a phone with two back cameras. The touch, tap and startRecording helpers drive the screens. The
 * FailingRecorder shadow, switched on per test through @Config, makes the recorder throw on the
 * step named by its static string and notes at release whether the camera was still open. The
 * tests check the fallback and upload, a failed start or stop, the ten-second limit against back,
 * and that each way out releases the recorder before the camera.
 */
package com.renvatro.android.smartpanicsNG.features.videorecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.talerts.AlertaComposeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class RecordVideoActivityTest {

    private RenvaTroApplication app;

    /** Ana logged in; a phone with two back cameras and no front one, camera and microphone allowed. */
    @Before
    public void setUp() {
        app = RenvaTroApplication.getInstance();
        AppRun.login("Ana Lopez", "1155550101");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Cameras 0 and 1 are both back-facing, so a request for the front camera finds none.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(id, back);
        }
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // The event's down time and event time are both now, at point (1,1) with no meta state. It
        // is dispatched straight to the view, so the view's touch handling sees a real press or
        // release.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        // The condition is always true, so this wait cannot time out; the call is used for what it
        // does besides waiting.
        AppRun.waitUntil("touch", () -> true);
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppRun.waitUntil("tap", () -> true);
    }

    /**
     * Capture: recording starts and the red icon beats until the clip ends. The test stops the
     * beat, which Robolectric would otherwise draw frame after frame without end.
     */
    private static void startRecording(Activity recorder) {
        recorder.findViewById(R.id.button_capture).performClick();
        View icon = recorder.findViewById(R.id.record_icon);
        // Shown and animating means the press really started a recording, before the animation is
        // cleared.
        assertTrue(icon.isShown() && icon.getAnimation() != null);
        icon.clearAnimation();
        AppRun.waitUntil("recording", () -> true);
    }

    @Test
    public void theAlertScreenRecordsFullScreenWhenItsOwnRecorderHasNoCameraAndUploadsTheClip() throws Exception {
        // The account asks for the front camera, which this phone lacks.
        RenvaTroApplication.getReaderConfig().setEnvioVideoAuto("2");
        AlertaComposeActivity compose = AppRun.launch(AlertaComposeActivity.class, new Intent(app, AlertaComposeActivity.class)
                .putExtra("EXTRA_NAME", "Reportar luminaria").putExtra("EXTRA_ALERT_CODE", "SPA1"));
        View videoButton = compose.findViewById(R.id.buttonVideo);
        // A press and release with no front camera; the compose screen must answer by starting the
        // full-screen recorder for a result.
        touch(videoButton, MotionEvent.ACTION_DOWN);
        touch(videoButton, MotionEvent.ACTION_UP);

        ShadowActivity.IntentForResult request = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(RecordVideoActivity.class.getName(), request.intent.getComponent().getClassName());
        // receiveResult below hands the recorder's result back with this same intent.
        assertEquals(1891, request.requestCode);
        String path = request.intent.getStringExtra("PATH");
        // The path is the assertion's message, so a failure prints the path that was given.
        assertTrue(path, path.startsWith(app.getExternalFilesDir(null) + "/SmartPanics/") && path.endsWith(".mp4"));

        RecordVideoActivity recorder = AppRun.launch(RecordVideoActivity.class, request.intent);
        // Camera 0 is the first back camera, opened because no front camera exists.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        startRecording(recorder);
        TextView time = recorder.findViewById(R.id.label_time);
        AppRun.waitUntil("a second recorded", () -> "00:01".contentEquals(time.getText()));
        // The camera wrote the clip into the file it was given.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // 4096 bytes give the upload a known size, checked at the end against the server's
            // file row.
            out.write(new byte[4096]);
        }
        // A second press on capture ends the clip, and the recorder must finish with RESULT_OK.
        tap(recorder, R.id.button_capture);
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());

        // Delivers the recorder's result code and data to the compose screen, as the system would
        // on return.
        shadowOf(compose).receiveResult(request.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        TextView label = compose.findViewById(R.id.tvGrabarVideo);
        // The label must read the videos_sent string formatted with "1".
        AppRun.waitUntil("video uploaded", () -> compose.getString(R.string.videos_sent, "1").contentEquals(label.getText()));
        // Looks the upload up on the server by the clip's file name alone.
        JSONArray files = new JSONObject(AppRun.send("GET", "/rest/search/files?limit=1000&name=" + new File(path).getName(), null)).getJSONArray("rows");
        assertEquals("video/mp4", files.getJSONObject(0).getString("type"));
        assertEquals(4096, files.getJSONObject(0).getInt("size"));
    }

    /** The surface of the alert screen's camera preview. */
    private static ShadowSurfaceView.FakeSurfaceHolder surface(Activity screen) {
        // Child 0 of the preview frame is cast to SurfaceView; if that child were another view,
        // the cast would throw.
        return shadowOf((SurfaceView) ((ViewGroup) screen.findViewById(R.id.fra_videorecord_camera_preview)).getChildAt(0)).getFakeSurfaceHolder();
    }

    /**
     * A phone whose recorder throws on the step failing names: "start" or "stop" (as a stop right
     * after the start does). It keeps the last recorder started.
     */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * An empty string makes neither step throw. Tests set it before the recorder starts.
         */
        static String failing = "";
        /**
         * Set only after a start that did not throw, so a failed start leaves the previous
         * recorder here.
         */
        static FailingRecorder started;
        static boolean cameraOpenAtRelease;

        @Implementation
        protected void start() {
            if (failing.equals("start")) throw new IllegalStateException("start");
            started = this;
            super.start();
        }

        @Implementation
        protected void stop() {
            if (failing.equals("stop")) throw new IllegalStateException("stop");
            super.stop();
        }

        @Implementation
        protected void release() {
            // Read before super.release, so it tells whether the recorder was let go while its
            // camera was still open.
            cameraOpenAtRelease = !shadowOf(getCamera()).isReleased();
            super.release();
        }
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void theAlertScreensRecorderRecordsOnceAndAFailedStopOrStartIsNoClip() {
        AlertaComposeActivity compose = AppRun.launch(AlertaComposeActivity.class, new Intent(app, AlertaComposeActivity.class)
                .putExtra("EXTRA_NAME", "Reportar luminaria").putExtra("EXTRA_ALERT_CODE", "SPA1"));
        View videoButton = compose.findViewById(R.id.buttonVideo);
        // Set before the press, so the stop at release throws.
        FailingRecorder.failing = "stop";
        touch(videoButton, MotionEvent.ACTION_DOWN);
        // The preview changes size twice: one recording, counted once a second.
        surface(compose).emitSurfaceChanged(0, 320, 240);
        surface(compose).emitSurfaceChanged(0, 640, 480);
        // A second and a half of main-looper time, enough for one tick of a once-a-second counter.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("00:01", ((TextView) compose.findViewById(R.id.textRecordingVideo)).getText().toString());
        // The recorder fails to stop: nothing is sent, so the video button stays enabled.
        touch(videoButton, MotionEvent.ACTION_UP);
        assertTrue(videoButton.isEnabled());

        // The recorder fails to start: the full-screen recorder takes over.
        FailingRecorder.failing = "start";
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        touch(videoButton, MotionEvent.ACTION_DOWN);
        surface(compose).emitSurfaceChanged(0, 320, 240);
        // After the failed start, the compose screen must have asked for the full-screen recorder.
        assertEquals(RecordVideoActivity.class.getName(), shadowOf(compose).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void tenSecondsEndTheClipAsStopDoesWhileBackGivesItUp() {
        // A path in the cache dir; this test never writes the file.
        String path = new File(app.getCacheDir(), "clip.mp4").getPath();
        RecordVideoActivity recorder = AppRun.launch(RecordVideoActivity.class, new Intent(app, RecordVideoActivity.class).putExtra("PATH", path));
        startRecording(recorder);
        // The recorder reports its ten-second limit.
        recorder.onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());

        RecordVideoActivity another = AppRun.launch(RecordVideoActivity.class, new Intent(app, RecordVideoActivity.class).putExtra("PATH", path));
        startRecording(another);
        another.onBackPressed();
        assertTrue(another.isFinishing());
        // Back must finish with RESULT_CANCELED, unlike the ten-second end.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(another).getResultCode());
    }

    /** The last recorder was let go while its camera was still open. */
    private static void assertRecorderThenCameraReleased() {
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, FailingRecorder.started.getState());
        // True means the camera was still open when the recorder was released, so the recorder
        // went first.
        assertTrue(FailingRecorder.cameraOpenAtRelease);
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void aFailedStopBackAndLeavingTheScreenEachReleaseTheRecorderBeforeTheCamera() {
        Intent intent = new Intent(app, RecordVideoActivity.class).putExtra("PATH", new File(app.getCacheDir(), "clip.mp4").getPath());
        // Stop throws, so the capture tap must give RESULT_CANCELED.
        FailingRecorder.failing = "stop";
        RecordVideoActivity recorder = AppRun.launch(RecordVideoActivity.class, intent);
        startRecording(recorder);
        tap(recorder, R.id.button_capture);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
        assertRecorderThenCameraReleased();

        // Cleared so the later recorders stop normally.
        FailingRecorder.failing = "";
        RecordVideoActivity another = AppRun.launch(RecordVideoActivity.class, intent);
        startRecording(another);
        another.onBackPressed();
        assertRecorderThenCameraReleased();

        // Left while recording: the clip so far is kept.
        org.robolectric.android.controller.ActivityController<RecordVideoActivity> third = Robolectric.buildActivity(RecordVideoActivity.class, intent).setup();
        startRecording(third.get());
        third.pause();
        // Pausing ends the screen with RESULT_OK.
        assertTrue(third.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(third.get()).getResultCode());
        assertRecorderThenCameraReleased();
    }
}
