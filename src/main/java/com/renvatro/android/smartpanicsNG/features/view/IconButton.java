package com.renvatro.android.smartpanicsNG.features.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.renvatro.android.AlertaDelta2.R;

import java.io.File;

/**
 * An alert's button: it shows the icon the account's alert config download stored for the alert
 * (<files dir>/alerts/<key>.png, the key being the alert's code or name), or a plain one until
 * there is such a file.
 */
public class IconButton extends AppCompatImageButton {

    private String iconPath;

    public IconButton(Context context) {
        super(context);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconFormat(String key) {
        iconPath = new File(new File(getContext().getFilesDir(), "alerts"), key + ".png").getPath();
        if (new File(iconPath).exists()) {
            setImageBitmap(BitmapFactory.decodeFile(iconPath));
        } else {
            setImageResource(R.drawable.ic_alert_default);
        }
    }
}
