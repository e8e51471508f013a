/*
 * Robolectric tests of choosing a picture through the gallery that the alert compose screen opens.
 * Before each test, PhoneImages, an in-memory SQLite table, is registered under the MediaStore
 * authority and filled with seven JPEG rows whose files really exist on disk. Each test walks the
 * same path: it opens compose, takes the gallery option, launches GalleryActivity from the
 * recorded intent and clicks a grid cell. It then hands the gallery's result back to compose by
 * hand and checks the server's file list. setUp must create the provider before inserting rows,
 * because the table is made in onCreate.
 */
package com.renvatro.android.smartpanicsNG.features.common.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.renvatro.android.smartpanicsNG.features.talerts.AlertaComposeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /** The phone's media store: the images on the phone, answered in the order asked for. */
    public static class PhoneImages extends ContentProvider {
        /**
         * Static so that setUp, which has no handle on the provider instance, can insert straight
         * into the same database the provider answers from.
         */
        static SQLiteDatabase images;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, and each provider creation replaces it, so
            // every test starts from an empty table.
            images = SQLiteDatabase.create(null);
            images.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, mime_type TEXT, _size INTEGER, datetaken INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The URI is ignored, so any MediaStore URI reads this one table; the caller's
            // projection, filter and sortOrder are applied, so the gallery gets rows in the order
            // it asks for.
            return images.query("images", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            // Only query returns data; the remaining overrides report nothing done.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private RenvaTroApplication app;

    /** Ana logged in, in Spanish; the phone holds seven pictures, taken a minute apart, of 100 + n bytes. */
    @Before
    public void setUp() throws Exception {
        // The application instance supplies the files directory where the picture files are
        // written.
        app = RenvaTroApplication.getInstance();
        HomeSession.login();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registering under MediaStore.AUTHORITY routes the app's media queries to PhoneImages;
        // create runs onCreate, which must happen before the inserts below.
        Robolectric.buildContentProvider(PhoneImages.class).create(info);
        File pictures = new File(app.getFilesDir(), "DCIM");
        pictures.mkdirs();
        for (int n = 1; n <= 7; n++) {
            File picture = new File(pictures, "IMG_" + n + ".jpg");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                // The file holds 100 + n zero bytes, so its length matches the _size column; the
                // upload test relies on this to tell the pictures apart by size.
                out.write(new byte[100 + n]);
            }
            ContentValues row = new ContentValues();
            row.put("title", "IMG_" + n);
            row.put("_data", picture.getPath());
            row.put("mime_type", "image/jpeg");
            row.put("_size", 100 + n);
            // Taken times in milliseconds, one minute apart: n = 7 gives 1_700_000_420_000, the
            // newest, and n = 1 the oldest.
            row.put("datetaken", 1_700_000_000_000L + n * 60_000L);
            PhoneImages.images.insert("images", null, row);
        }
    }

    /** The alert screen's photo button, then "Galería": the gallery it opens. */
    private ShadowActivity.IntentForResult openGallery(AlertaComposeActivity compose) {
        // The photo button opens a choice dialog, and its first item is the gallery.
        compose.findViewById(R.id.buttonCamara).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult request = shadowOf(compose).getNextStartedActivityForResult();
        // The gallery is started for a result, and the request code is checked against the value
        // compose uses, so the result can be fed back with the same intent.
        assertEquals(GalleryActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(1889, request.requestCode);
        return request;
    }

    private AlertaComposeActivity compose() {
        // CAMERA is granted before launch so that the photo button is not held up by a permission
        // request.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        return AppRun.launch(AlertaComposeActivity.class, new Intent(app, AlertaComposeActivity.class)
                .putExtra("EXTRA_NAME", "Reportar luminaria").putExtra("EXTRA_ALERT_CODE", "SPA1"));
    }

    @Test
    public void theGalleryOffersTheFiveNewestPicturesAndTheChosenOneIsSentWithTheAlert() throws Exception {
        AlertaComposeActivity compose = compose();
        ShadowActivity.IntentForResult request = openGallery(compose);
        GalleryActivity gallery = AppRun.launch(GalleryActivity.class, request.intent);
        assertEquals("GALERÍA", ((TextView) gallery.findViewById(R.id.textView5)).getText().toString());
        GridView grid = gallery.findViewById(R.id.list);
        // The adapter holds 5 of the 7 rows, so with newest first the grid holds IMG_7 down to
        // IMG_3.
        assertEquals(5, grid.getAdapter().getCount());
        // The adapter count is known before the grid has laid out its cells; the wait ensures
        // getChildAt(1) below returns a real view.
        AppRun.waitUntil("pictures shown", () -> grid.getChildCount() == 5);

        // The second newest picture.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertTrue(gallery.isFinishing());
        Intent result = shadowOf(gallery).getResultIntent();
        // The PATH extra is the _data column of the IMG_6 row, the file written in setUp.
        assertEquals(new File(app.getFilesDir(), "DCIM/IMG_6.jpg").getPath(), result.getStringExtra("PATH"));

        // Robolectric does not pass results between activities, so the gallery's code and intent
        // are given to compose here.
        shadowOf(compose).receiveResult(request.intent, shadowOf(gallery).getResultCode(), result);
        TextView label = compose.findViewById(R.id.tvEnviarImagen);
        AppRun.waitUntil("photo uploaded", () -> compose.getString(R.string.photos_sent, "1").contentEquals(label.getText()));
        JSONArray files = new JSONObject(AppRun.send("GET", "/rest/search/files?limit=1000", null)).getJSONArray("rows");
        JSONObject file = files.getJSONObject(files.length() - 1);
        assertEquals("image/jpeg", file.getString("type"));
        // The newest upload on the server is 106 bytes, that is 100 + 6, which shows IMG_6's own
        // file was sent.
        assertEquals(106, file.getInt("size"));
    }

    @Test
    public void aPictureGoneFromThePhoneIsReportedAndNothingIsSent() throws Exception {
        // Upload count before the test, compared at the end to show nothing new arrived.
        int uploads = new JSONObject(AppRun.send("GET", "/rest/search/files?limit=1000", null)).getInt("total");
        AlertaComposeActivity compose = compose();
        ShadowActivity.IntentForResult request = openGallery(compose);
        GalleryActivity gallery = AppRun.launch(GalleryActivity.class, request.intent);
        GridView grid = gallery.findViewById(R.id.list);
        AppRun.waitUntil("pictures shown", () -> grid.getChildCount() == 5);
        // The file is deleted after the grid is filled, so the cell still lists IMG_7 while the
        // file behind it is gone.
        new File(app.getFilesDir(), "DCIM/IMG_7.jpg").delete();
        // Position 0 is the newest picture, IMG_7, the one just deleted.
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        // The gallery's result is delivered as in the first test; the error surfaces on the
        // compose side.
        shadowOf(compose).receiveResult(request.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertEquals(compose.getString(R.string.open_image_error), ShadowToast.getTextOfLatestToast());
        AppRun.waitUntil("a moment", () -> true);
        assertEquals(uploads, new JSONObject(AppRun.send("GET", "/rest/search/files?limit=1000", null)).getInt("total"));
    }
}
