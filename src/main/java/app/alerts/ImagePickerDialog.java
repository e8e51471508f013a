/*
 * Width-filling dialog that offers gallery or camera as an image source. It reports 0 for gallery
 * or 1 for camera to the callback and then dismisses itself. The close button dismisses without
 * calling the callback.
 */
package app.alerts;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvatro.android.AlertaDelta2.R;

public class ImagePickerDialog extends Dialog {

    private ResultCallback callback;


    /**
     * The callback is used without a null check by the gallery and camera taps, so it must be
     * non-null.
     */
    public ImagePickerDialog(Context context, ResultCallback callback) {
        super(context, R.style.CustomDialogTheme);

        this.callback = callback;

        this.setContentView(R.layout.custom_dialog_image);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        setupViews();
    }

    private void setupViews() {
        ImageView buttonClose = findViewById(R.id.btnCerrar);
        LinearLayout buttonGalery = findViewById(R.id.llGaleria);
        LinearLayout buttonCamera = findViewById(R.id.llCamara);

        buttonClose.setOnClickListener(view -> onCloseClick(view));
        buttonGalery.setOnClickListener(view -> onGalleryClick(view));
        buttonCamera.setOnClickListener(view -> onCameraClick(view));

    }

    private void onCloseClick(View view) {
        this.dismiss();
    }

    private void onGalleryClick(View view) {
        this.callback.onResult(0);
        this.dismiss();
    }

    private void onCameraClick(View view) {
        this.callback.onResult(1);
        this.dismiss();
    }
}
