/*
 * Scales a bitmap to the exact width and height with filtering, ignoring the aspect ratio.
 */
package app.media;

import android.graphics.Bitmap;

public class BitmapUtils {

    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
