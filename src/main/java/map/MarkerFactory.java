/*
 * Draws onto a new ARGB bitmap in three steps: a filled circle in the marker background colour, a
 * triangle below it in the same colour, then either the photo centred on the circle or a bold
 * initial in the marker text colour. The bitmap is size wide and size + size/4 tall, so the extra
 * quarter is only the point. With no photo and no usable name, only the blank pin is drawn.
 */
package map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.content.ContextCompat;

import com.renvatro.android.AlertaDelta2.R;

import java.util.Locale;

/**
 * Map pins for people: a round head with a point at the bottom centre (anchor the marker at 0.5,
 * 1). The head shows the person's photo or, without one, the first letter of the name.
 */
public class MarkerFactory {

    private static final int HEAD_DP = 48;

    public static Bitmap create(Context context, Bitmap photo, String name) {
        float density = context.getResources().getDisplayMetrics().density;
        // A photo is not scaled: its larger side sets the head, so a bigger photo gives a bigger
        // pin. For example, at density 2 with no photo, head is 96 px, border 4, size 104, point
        // 26, and the bitmap is 104 x 130.
        int head = photo != null ? Math.max(photo.getWidth(), photo.getHeight()) : Math.round(HEAD_DP * density);
        int border = Math.max(2, Math.round(2 * density));
        int size = head + 2 * border;
        // The point's half-width and its reach below the circle both equal a quarter of size.
        int point = size / 4;

        Bitmap pin = Bitmap.createBitmap(size, size + point, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pin);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, R.color.marker_background));

        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        Path tip = new Path();
        // The triangle starts point pixels above the circle's bottom so it overlaps the circle and
        // leaves no gap. Its apex lands on the bitmap's bottom edge, which is the 0.5, 1 anchor.
        tip.moveTo(radius - point, size - point);
        tip.lineTo(radius + point, size - point);
        tip.lineTo(radius, size + point);
        tip.close();
        canvas.drawPath(tip, paint);

        if (photo != null) {
            canvas.drawBitmap(photo, radius - photo.getWidth() / 2f, radius - photo.getHeight() / 2f, null);
        } else if (name != null && !name.trim().isEmpty()) {
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(ContextCompat.getColor(context, R.color.marker_text));
            text.setTextSize(head / 2f);
            text.setTextAlign(Paint.Align.CENTER);
            text.setFakeBoldText(true);
            // Trimming first keeps leading spaces from giving a blank initial.
            String initial = name.trim().substring(0, 1).toUpperCase(Locale.getDefault());
            // ascent is negative, so subtracting half of descent + ascent moves the baseline down
            // until the glyph's middle sits on the circle's centre.
            canvas.drawText(initial, radius, radius - (text.descent() + text.ascent()) / 2, text);
        }
        return pin;
    }
}
