/*
 * Tests changing the profile photo from Home's image. The first test gives a server row this
 * device's IMEI, clears that user's image, takes a 1200x900 photo through the camera intent, and
 * checks that the file is shrunk to 300 pixels wide, uploaded and linked to the user. Both rows
 * are then restored. The second test leaves the phone without its own row and checks that the
 * camera is not opened, and that a gallery image with no file path gives the upload-error toast.
 */
package com.renvatro.android.smartpanicsNG.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import support.AppRun;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ProfilePhotoTest {

    @Test
    public void newProfilePhotoFromTheCameraIsResizedUploadedAndLinkedToTheUser() throws Exception {
        HomeSession.login();
        HomeSession.grantPermissions();
        HomeSession.installCamera();
        // This phone's row at the central: Ana, user 11 of account 1, still without a photo.
        AppRun.send("PUT", "/rest/smartpaniccuenta/1", "{\"Imei\":\"" + RenvaTroApplication.getConfig().getImei() + "\"}");
        // The user's image is cleared, so a link to the new photo can only come from this upload.
        AppRun.send("PUT", "/rest/Usuario/21", "{\"usu_cimagen\":\"\"}");
        try {
            takeProfilePhoto();
        } finally {
            // Puts the seeded IMEI and image name back even if the photo steps failed.
            AppRun.send("PUT", "/rest/smartpaniccuenta/1", "{\"Imei\":\"356938035643809\"}");
            AppRun.send("PUT", "/rest/Usuario/21", "{\"usu_cimagen\":\"1_11.jpg\"}");
        }
    }

    @Test
    public void withoutItsOwnRowAtTheCentralOrAPathToThePickedImageNoPhotoIsLinked() {
        HomeSession.login();
        HomeSession.grantPermissions();
        HomeSession.installCamera();
        // The central lists only the other phones of the account.
        HomeActivity home = HomeSession.open(new Intent());
        AppRun.waitUntil("modules", () -> !RenvaTroApplication.getInstance().getMenuItems().isEmpty());
        // The image opens a picker dialog. Without the phone's own row, the camera choice starts
        // no activity for a result and shows the upload-error toast instead.
        home.findViewById(R.id.ivImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llCamara).performClick();
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        assertEquals(home.getString(R.string.error_uploading_picture), ShadowToast.getTextOfLatestToast());

        // A gallery whose image has no file path.
        home.findViewById(R.id.ivImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llGaleria).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        // Clears earlier toasts, so the assertion below sees only the one caused by the gallery
        // result.
        ShadowToast.reset();
        // The picked image is a content URI with no file path behind it, which leads to the same
        // error toast.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.gallery/images/7")));
        assertEquals(home.getString(R.string.error_uploading_picture), ShadowToast.getTextOfLatestToast());
    }

    private void takeProfilePhoto() throws Exception {
        HomeActivity home = HomeSession.open(new Intent());
        // The photo's name is built from account 1 and user 11 as 1_11.jpg, so the wait ensures
        // the user id is known before the camera is asked for.
        AppRun.waitUntil("own row", () -> "11".equals(RenvaTroApplication.currentUserId));

        home.findViewById(R.id.ivImage).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.llCamara).performClick();
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file sits under SmartPanics in the app's external files directory, named by the last
        // segment of the EXTRA_OUTPUT URI the camera is told to write to.
        File photo = new File(home.getExternalFilesDir(null), "SmartPanics/" + output.getLastPathSegment());
        assertEquals("1_11.jpg", photo.getName());
        // Writes the 1200x900 JPEG as a camera app would, then returns RESULT_OK with no data, as
        // a camera does when it wrote to EXTRA_OUTPUT.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);

        // The success toast marks the end of the resize, upload and link, which all happen
        // asynchronously.
        AppRun.waitUntil("linked", () -> home.getString(R.string.ok_uploading_picture).equals(ShadowToast.getTextOfLatestToast()));
        // inJustDecodeBounds reads only the dimensions. The 1200-pixel width must have been
        // rewritten in place as 300.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), bounds);
        assertEquals(300, bounds.outWidth);
        // Both the server's files table and the Usuario row must name 1_11.jpg.
        assertTrue(HomeSession.rows("files").toString().contains("1_11.jpg"));
        assertTrue(AppRun.send("GET", "/rest/search/Usuario?limit=1000", null).contains("\"usu_cimagen\":\"1_11.jpg\""));
    }
}
