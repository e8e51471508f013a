/*
 * Robolectric tests of the first connection screen. They cover choosing a provider by country and
 * registering on it, reading a QR code through a simulated camera, and a manual-entry build where
 * four logo taps show the log button. They also cover the info panels and mailing the log. setUp
 * points the app at the stub server, rebuilds the API services, keeps the server's port as text
 * and grants all permissions. frame draws a QR code into an NV21 preview frame, and ManualEntry
 * forces providerId to 0 before the views are bound.
 */
package com.renvatro.android.smartpanicsNG.features.connection.connectionfirststep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.connection.ConnectionFirstStepShowDataActivity;
import com.renvatro.android.smartpanicsNG.features.connection.ConnectionSecondStepActivity;
import com.renvatro.android.smartpanicsNG.features.connection.qr.QrScannerActivity;
import com.renvatro.android.smartpanicsNG.domain.Language;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;
import com.renvatro.android.smartpanicsNG.features.flowinit.TermsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import ff.ApiServiceFactory;
import logging.DebugLogger;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class ConnectionFirstStepActivityTest {

    /**
     * Kept as text because it is compared with the contents of text fields.
     */
    private String port;

    @Before
    public void setUp() {
        // The provider catalogue comes from the app's server; a new process builds its service anew.
        AppRun.useStubServer();
        // Rebuilds the API services after the stub server is chosen, so the catalogue is requested
        // from it.
        ApiServiceFactory.resetServices();
        port = String.valueOf(AppRun.server().port());
        // The user granted the permissions of the intro card before.
        shadowOf(RenvaTroApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Reads the text of a TextView by id, as a String.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void providerChosenByCountryIsTestedAndTheRegistrationLogsInOnIt() {
        // Another server was stored before (the same stand-in, under another name).
        RenvaTroApplication.getInstance().saveServerConfig("http://localhost", port, "", "");
        RenvaTroApplication.getInstance().setLanguageAndSave(new Language("Español", "es"), true);
        ConnectionFirstStepActivity first = AppRun.launch(ConnectionFirstStepActivity.class, new Intent());
        Spinner countries = first.findViewById(R.id.spnCountry);
        // The country spinner is filled asynchronously; three entries mark the catalogue as
        // loaded.
        AppRun.waitUntil("countries", () -> countries.getCount() == 3);
        first.findViewById(R.id.btnForm).performClick();
        assertTrue(first.findViewById(R.id.llStep2).isShown());

        countries.setSelection(1);
        View providerButton = first.findViewById(R.id.btnProvider);
        // The provider button is ready only once it is enabled and the loading view is gone, so
        // both are awaited.
        AppRun.waitUntil("providers of Argentina", () -> providerButton.isEnabled()
                && first.findViewById(R.id.view_loading).getVisibility() == View.GONE);
        // Pressing buttonTest in step 2 moves the form on to step 3.
        first.findViewById(R.id.buttonTest).performClick();
        assertTrue(first.findViewById(R.id.llStep3).isShown());

        providerButton.performClick();
        // The provider list is started for a result; its intent is kept so the result can be fed
        // back.
        Intent pick = shadowOf(first).getNextStartedActivityForResult().intent;
        shadowOf(first).getNextStartedActivity(); // the same start, off the list of plain starts
        SelectProviderActivity select = AppRun.launch(SelectProviderActivity.class, pick);
        RecyclerView list = select.findViewById(R.id.recyclerview);
        AppRun.waitUntil("provider list", () -> list.getChildCount() == 1);
        assertEquals("Central Demo", ((TextView) list.getChildAt(0).findViewById(R.id.tvProvider)).getText().toString());
        list.getChildAt(0).performClick();
        // Results are not passed between activities here, so the selection's result is delivered
        // by hand.
        shadowOf(first).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertTrue(first.findViewById(R.id.image).isShown());
        assertEquals("127.0.0.1", text(first, R.id.inputIp));
        assertEquals(port, text(first, R.id.inputPuerto));

        // The connection test on the chosen provider moves on to splash.
        first.findViewById(R.id.buttonTest).performClick();
        Activity splash = AppRun.next(first);
        assertTrue(splash instanceof SplashActivity);
        // The server doesn't know this phone yet: the user registers, on the provider chosen.
        Activity registration = AppRun.next(splash);
        assertTrue(registration instanceof ConnectionSecondStepActivity);
        ((EditText) registration.findViewById(R.id.inputName)).setText("Ana Lopez");
        ((EditText) registration.findViewById(R.id.inputTelefono)).setText("1155550101");
        registration.findViewById(R.id.buttonTest).performClick();
        assertTrue(AppRun.next(registration) instanceof TermsActivity);
        assertEquals("http://127.0.0.1", RenvaTroApplication.getServerConfig().getIp());
        assertEquals(port, RenvaTroApplication.getServerConfig().getPort());
    }

    @Test
    public void qrCodeReadWithTheCameraIsShownThenFillsTheRegistration() throws Exception {
        // The phone was set up for another server before.
        AppRun.useUnreachableServer();
        ConnectionFirstStepActivity first = AppRun.launch(ConnectionFirstStepActivity.class, new Intent());
        first.findViewById(R.id.buttonReadQR).performClick();
        Intent scan = shadowOf(first).getNextStartedActivityForResult().intent;
        QrScannerActivity scanner = AppRun.launch(QrScannerActivity.class, scan);
        // The system creates the preview surface, then the camera delivers its frames.
        SurfaceView preview = scanner.findViewById(R.id.svCamera);
        // A copy of the callback list is walked, so a callback that changes the holder's list does
        // not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(preview.getHolder());
        }
        // One 640 by 480 frame holding the QR code, passed with the camera from Camera.open().
        scanner.onPreviewFrame(frame("/" + AppRun.serverUrl() + "/Ana Lopez/1155550101", 640, 480), Camera.open());
        // A decoded frame finishes the scanner with its result.
        assertTrue(scanner.isFinishing());
        shadowOf(first).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        Activity data = AppRun.next(first);
        assertTrue(data instanceof ConnectionFirstStepShowDataActivity);
        // Server, port, name and phone all come from the segments of the QR text.
        assertEquals(Arrays.asList("http://127.0.0.1", port, "Ana Lopez", "1155550101"), Arrays.asList(
                text(data, R.id.tvServer), text(data, R.id.tvPort), text(data, R.id.tvName), text(data, R.id.tvPhone)));
        data.findViewById(R.id.buttonContinue).performClick();

        Activity registration = AppRun.next(data);
        assertTrue(registration instanceof ConnectionSecondStepActivity);
        assertEquals("http://127.0.0.1", RenvaTroApplication.getServerConfig().getIp());
        assertEquals(port, RenvaTroApplication.getServerConfig().getPort());
        EditText name = registration.findViewById(R.id.inputName);
        assertEquals("Ana Lopez", name.getText().toString());
        // A name taken from the QR code cannot be edited.
        assertFalse(name.isEnabled());
        assertEquals("1155550101", text(registration, R.id.inputTelefono));
    }

    /** A camera preview frame (NV21) that shows the QR code of text on a white background. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // A 400 by 400 module matrix, which fits inside the 640 by 480 frame; true cells are dark.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // NV21 has a full-size luma plane followed by interleaved chroma at a quarter resolution:
        // 640 * 480 * 3 / 2 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Every byte is set to 255, so the picture starts white.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Only the luma plane is drawn, centred: the offsets are (480 - 400) / 2 = 40
                    // rows and (640 - 400) / 2 = 120 columns, so cell (x, y) lands at byte (y +
                    // 40) * 640 + x + 120.
                    frame[(y + (height - code.getHeight()) / 2) * width + x + (width - code.getWidth()) / 2] = 0;
                }
            }
        }
        return frame;
    }

    /** The screen of a build for manual or QR entry (id_provider 0). */
    public static class ManualEntry extends ConnectionFirstStepActivity {
        @Override
        protected void bindViews() {
            // Set before super.bindViews so the views are bound in manual/QR mode.
            providerId = 0;
            super.bindViews();
        }
    }

    @Test
    public void inAManualEntryBuildFourTapsOnTheLogoOfferTheLogToo() {
        ManualEntry first = AppRun.launch(ManualEntry.class, new Intent());
        ArrayList<View> logo = new ArrayList<>();
        // The logo has no id here; it is found by its content description.
        first.getWindow().getDecorView().findViewsWithText(logo, first.getString(R.string.start_logo), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (int tap = 0; tap < 4; tap++) {
            logo.get(0).performClick();
        }
        // After four taps the send-log button is shown.
        assertTrue(first.findViewById(R.id.btnSendLog).isShown());
    }

    @Test
    public void infoPanelsOpenAndCloseAndFourTapsOnTheLogoMailTheLog() throws Exception {
        // Logging in sets the name and phone that the log file's name and header use.
        AppRun.login("Ana Lopez", "1155550101");
        // Format "yyyyMMdd HHmmss": substring(0, 8) is the date, and substring(9) the time, after
        // the space.
        String today = new java.text.SimpleDateFormat("yyyyMMdd HHmmss", java.util.Locale.US).format(new java.util.Date());
        // A log entry with today's date, so it is included in the mailed log.
        new DebugLogger().logEvent("SPPA", today.substring(0, 8), today.substring(9), "ALARM SENT", "Ana Lopez", "");
        // With a permission missing the permissions intro shows, with its info link.
        shadowOf(RenvaTroApplication.getInstance()).denyPermissions(Manifest.permission.CAMERA);
        ConnectionFirstStepActivity first = AppRun.launch(ConnectionFirstStepActivity.class, new Intent());

        ArrayList<View> links = new ArrayList<>();
        first.getWindow().getDecorView().findViewsWithText(links, first.getString(R.string.start_info), View.FIND_VIEWS_WITH_TEXT);
        // Several views share the info text; only the one shown, in the permissions intro, is
        // clicked.
        for (View link : links) {
            if (link.isShown()) {
                link.performClick();
            }
        }
        assertTrue(first.findViewById(R.id.ll_perm_info).isShown());
        ArrayList<View> close = new ArrayList<>();
        first.getWindow().getDecorView().findViewsWithText(close, first.getString(R.string.start_close), View.FIND_VIEWS_WITH_TEXT);
        close.get(0).performClick();
        // Closing hides the info panel.
        assertFalse(first.findViewById(R.id.llInfo).isShown());

        ArrayList<View> logo = new ArrayList<>();
        first.getWindow().getDecorView().findViewsWithText(logo, first.getString(R.string.start_logo), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (int tap = 0; tap < 4; tap++) {
            logo.get(0).performClick();
        }
        View sendLog = first.findViewById(R.id.btnSendLog);
        assertTrue(sendLog.isShown());
        sendLog.performClick();

        // The next intent is a chooser; the send intent is carried in its EXTRA_INTENT.
        Intent mail = AppRun.nextIntent(first).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("central@monitoreo.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The log file name includes the logged-in phone, 1155550101.
        File[] logs = first.getCacheDir().listFiles((dir, name) -> name.startsWith("SP-Logs-Android-1155550101_"));
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        // Lines end in "\r\n", so the name line is matched together with its carriage return.
        assertTrue(log.contains("Name: Ana Lopez\r"));
        assertTrue(log.contains("SPPA"));
    }
}
