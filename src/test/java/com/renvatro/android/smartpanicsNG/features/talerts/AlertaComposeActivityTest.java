/*
 * Tests the alert compose screen for one seeded alert. Each test logs in, grants the needed
 * permissions, and opens the screen through open(), which feeds GPS fixes until the send button
 * enables. Map taps inside the allowed distance move the alert point, while taps outside it warn
 * and disable sending. Photos, videos and voice notes are uploaded as files, and the tests check
 * them on the server through uploaded(), while sent alerts are found through event(). A server
 * that cannot be reached leaves the screen open until it is cancelled.
 */
package com.renvatro.android.smartpanicsNG.features.talerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.renvatro.android.smartpanicsNG.features.environment.EnvironmentFragmentTest.picassos;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import app.videorecord.VideoRecordFragment;
import support.AppRun;
import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class AlertaComposeActivityTest {

    /**
     * The application instance, set before each test and used for system services, shadows and
     * files.
     */
    private RenvaTroApplication app;

    @Before
    public void setUp() {
        app = RenvaTroApplication.getInstance();
        // Every test needs a logged-in user, plus location, camera and audio permissions for the
        // features it uses.
        AppRun.login("Ana Lopez", "1155550101");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    /** The compose screen as the alerts tab opens it for the seed's first alert, with the phone's position known. */
    private AlertaComposeActivity open() {
        // Builds the same extras the alerts tab passes, with an empty icon.
        Intent intent = new Intent(app, AlertaComposeActivity.class)
                .putExtra("EXTRA_NAME", "Reportar luminaria")
                .putExtra("EXTRA_ICON", "")
                .putExtra("EXTRA_ALERT_CODE", "SPA1")
                .putExtra("EXTRA_TITLE", "Reportar luminaria");
        AlertaComposeActivity screen = AppRun.launch(AlertaComposeActivity.class, intent);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-34.6037);
        fix.setLongitude(-58.3816);
        fix.setAccuracy(12);
        // Refreshes the fix's time on each poll so it never looks stale. Sending enables only once
        // the screen has taken a position.
        AppRun.waitUntil("position", () -> {
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            return screen.findViewById(R.id.sendButton).isEnabled();
        });
        return screen;
    }

    /**
     * The map arrives through an async callback, so the test waits until it has been set.
     */
    private static GoogleMap map(AlertaComposeActivity screen) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.alertMap)).getMapAsync(map::set);
        AppRun.waitUntil("map", () -> map.get() != null);
        return map.get();
    }

    /**
     * Fetches up to 1000 events from the server and returns the first with this code and message,
     * or null.
     */
    private static JSONObject event(String code, String news) throws Exception {
        JSONArray rows = new JSONObject(AppRun.send("GET", "/rest/search/events?limit=1000", null)).getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (code.equals(row.optString("eventCID")) && news.equals(row.optString("news"))) {
                return row;
            }
        }
        return null;
    }

    /** A phone whose geocoder knows the address of every point. */
    @Implements(Geocoder.class)
    public static class GeocoderWithAddress {
        /**
         * Returns one fixed address whatever the coordinates or maxResults, so the address label
         * is known in advance.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(java.util.Locale.getDefault());
            address.setAddressLine(0, "Av. de Mayo 500, Buenos Aires");
            return java.util.Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = GeocoderWithAddress.class)
    public void sendsTheAlertWithItsMessageAtTheTappedPointThenCloses() throws Exception {
        // A count taken before opening, so only instances created by this screen are measured.
        long picassos = picassos();
        AlertaComposeActivity screen = open();
        TextView addressText = screen.findViewById(R.id.tvDireccion);
        AppRun.waitUntil("address", () -> addressText.getText().toString().equals("Av. de Mayo 500, Buenos Aires"));
        assertEquals("Reportar luminaria", ((TextView) screen.findViewById(R.id.text_title)).getText().toString());
        View send = screen.findViewById(R.id.sendButton);
        GoogleMap map = map(screen);

        // Two kilometres from the phone: past the server's allowed distance (300 m).
        map.tapMap(new LatLng(-34.6217, -58.3816));
        // The far tap disables sending and shows a warning that mentions the 300 m limit.
        assertFalse(send.isEnabled());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) warning.findViewById(R.id.label)).getText().toString().contains("300"));
        warning.findViewById(R.id.btnConfirmDialog).performClick();

        // This tap is 0.001 degrees of latitude from the phone, about 111 m, which is within the
        // limit.
        map.tapMap(new LatLng(-34.6047, -58.3816));
        assertTrue(send.isEnabled());
        // Ana has no photo: each redrawn marker asks for it again, through the screen's one Picasso.
        assertEquals(1, picassos() - picassos);
        EditText message = screen.findViewById(R.id.messageEditText);
        message.setText("Luminaria apagada");
        // "Luminaria apagada" is 17 characters, shown against a 250 limit.
        assertEquals("17/250", ((TextView) screen.findViewById(R.id.labelLength)).getText().toString());

        send.performClick();
        // The screen finishes itself once the alert is accepted.
        AppRun.waitUntil("alert sent", screen::isFinishing);
        assertEquals(screen.getString(R.string.alert_ok_sent), ShadowToast.getTextOfLatestToast());
        JSONObject event = event("SPA1", "Luminaria apagada");
        // The event carries the tapped point's latitude, not the phone's.
        assertEquals(-34.6047, event.getJSONObject("positioninfo").getDouble("latitude"), 1e-6);
    }

    @Test
    public void anAlertTheServerDoesNotTakeStaysOnScreenUntilCancelled() {
        AlertaComposeActivity screen = open();
        // Switched only after open(), so the position was already obtained from a working setup.
        AppRun.useUnreachableServer();
        screen.findViewById(R.id.sendButton).performClick();
        // One retry 5 s later, then the failure.
        AppRun.waitUntil("failure", () -> screen.getString(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the screen stays open until Cancel is pressed.
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.btnCancelar).performClick();
        assertTrue(screen.isFinishing());
    }

    /** The rows of table files on the stand-in server with the given name. */
    private static JSONObject uploaded(String name) throws Exception {
        JSONArray rows = new JSONObject(AppRun.send("GET", "/rest/search/files?limit=1000", null)).getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("name").equals(name)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * A single-pointer event at (1, 1) whose down time equals its event time.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void takesAPhotoWithTheCameraAppAndUploadsItResized() throws Exception {
        Intent capture = new Intent("android.media.action.IMAGE_CAPTURE");
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Capture";
        // Registers an activity for the capture intent so the app finds a camera app to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(capture, cameraApp);
        AlertaComposeActivity screen = open();

        screen.findViewById(R.id.buttonCamara).performClick();
        // Item 1 of the chooser dialog is the one that leads to the capture request checked next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", request.getAction());
        // The camera app writes its 1000x800 picture into the file it was given.
        android.net.Uri output = request.getParcelableExtra("output");
        String name = output.getLastPathSegment();
        BufferedImage picture = new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB);
        // The picture is written where the app expects it: the SmartPanics folder under external
        // files, named after the URI's last segment.
        try (FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null), "SmartPanics/" + name))) {
            ImageIO.write(picture, "jpg", out);
        }
        // The result carries no data, so the screen must read the picture from the file.
        shadowOf(screen).receiveResult(request, android.app.Activity.RESULT_OK, null);

        TextView label = screen.findViewById(R.id.tvEnviarImagen);
        AppRun.waitUntil("photo uploaded", () -> label.getText().toString().equals(screen.getString(R.string.photos_sent, "1")));
        assertEquals("image/jpeg", uploaded(name).getString("type"));
        BufferedImage stored = ImageIO.read(new URL(AppRun.serverUrl() + "/gallery/" + name));
        // The uploaded image is resized from 1000 to 500 pixels wide.
        assertEquals(500, stored.getWidth());
    }

    /** The screen on a phone with a back camera, the video button held down until recording starts. */
    private AlertaComposeActivity holdVideoButton() {
        // Registers camera 0 as back-facing, so the video screen has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        AlertaComposeActivity screen = open();
        touch(screen.findViewById(R.id.buttonVideo), MotionEvent.ACTION_DOWN);
        // The preview sits somewhere inside the fragment's views, so preview() searches for its
        // SurfaceView.
        AppRun.waitUntil("camera preview", () -> preview(screen.findViewById(R.id.video_preview)) != null);
        // The preview surface gets its size: recording starts.
        shadowOf(preview(screen.findViewById(R.id.video_preview))).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 240);
        return screen;
    }

    @Test
    public void recordsAVideoWhileTheButtonIsHeldAndUploadsIt() throws Exception {
        AlertaComposeActivity screen = holdVideoButton();
        View button = screen.findViewById(R.id.buttonVideo);
        // The camera fills the file.
        VideoRecordFragment fragment = (VideoRecordFragment) screen.getSupportFragmentManager().findFragmentById(R.id.video_preview);
        // The fragment's VIDEOPATH argument names the file being recorded.
        File video = new File(fragment.getArguments().getString("VIDEOPATH"));
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[2048]);
        }
        // Moves the main looper on by 1.5 s, so the recording timer shows one whole second.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("00:01", ((TextView) screen.findViewById(R.id.textRecordingVideo)).getText().toString());
        touch(button, MotionEvent.ACTION_UP);

        TextView label = screen.findViewById(R.id.tvGrabarVideo);
        AppRun.waitUntil("video uploaded", () -> label.getText().toString().equals(screen.getString(R.string.videos_sent, "1")));
        JSONObject file = uploaded(video.getName());
        assertEquals("video/mp4", file.getString("type"));
        // The uploaded size matches the 2048 bytes written.
        assertEquals(2048, file.getInt("size"));
    }

    @Test
    public void aCancelledHoldEndsTheVideoAndTheAlarmAudioGoesOn() {
        AlertaComposeActivity screen = holdVideoButton();
        // The scroll view takes the gesture over: too short a clip, the recording ends.
        touch(screen.findViewById(R.id.buttonVideo), MotionEvent.ACTION_CANCEL);
        AppRun.waitUntil("recording ended", () -> !screen.findViewById(R.id.layoutRecordingVideo).isShown());
        // Ending the video must broadcast the audio-restart action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.renvatro.android.AlertaDelta2.service.impl.RestartAudioService".equals(sent.getAction())));
    }

    /**
     * Depth-first search that returns the first SurfaceView found in the view tree, or null.
     */
    private static SurfaceView preview(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = preview(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void sendsAVoiceNoteOfThreeSecondsOrMore() throws Exception {
        AlertaComposeActivity screen = open();
        View button = screen.findViewById(R.id.buttonVoiceMessage);
        TextView label = screen.findViewById(R.id.tvGrabar);

        // Let go after one second: too short, nothing is sent.
        touch(button, MotionEvent.ACTION_DOWN);
        // A real one-second hold, below the three seconds the test name requires.
        Thread.sleep(1000);
        touch(button, MotionEvent.ACTION_UP);
        // The button enables again once the short note is dropped.
        AppRun.waitUntil("short note dropped", button::isEnabled);
        assertEquals(screen.getString(R.string.compose_audio), label.getText().toString());

        touch(button, MotionEvent.ACTION_DOWN);
        File dir = new File(screen.getExternalFilesDir(null), "SmartPanics");
        // The recorder's file: the device id, an underscore, and the screen's audio file name.
        File audio = new File(dir, AppUtils.getDeviceId(app) + "_" + screen.getAudioFileName());
        try (FileOutputStream out = new FileOutputStream(audio)) {
            out.write(new byte[1024]);
        }
        // Held for 3.2 s, just past the three-second minimum.
        Thread.sleep(3200);
        touch(button, MotionEvent.ACTION_UP);
        AppRun.waitUntil("voice note uploaded", () -> label.getText().toString().equals(screen.getString(R.string.audios_sent, "1")));
        // The voice note is stored as 3GPP audio.
        assertEquals("audio/3gpp", uploaded(audio.getName()).getString("type"));
    }
}
