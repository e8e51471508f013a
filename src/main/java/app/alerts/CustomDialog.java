/*
 * Confirm/cancel dialog with an optional title, a message, an optional cancel button and a custom
 * confirm label. It reports true or false to its ResultCallback and then dismisses itself. The
 * static showDialog factory keeps one shared instance and dismisses the previous one before
 * building the next. The factory builds the dialog but does not show it, so callers must call
 * show() on the returned dialog.
 */
package app.alerts;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

public class CustomDialog extends Dialog {

    private Context context;

    private String title;
    private String message;
    private String confirmText;
    private boolean showCancelButton;

    private ResultCallback callback;


    /**
     * Holds the last dialog made by showDialog; creating one through the constructor directly
     * leaves this field alone.
     */
    private static CustomDialog instance = null;

    /**
     * setContentView runs before setupViews, which finds the views; only the width is forced to
     * MATCH_PARENT, so the height comes from the theme and layout.
     */
    public CustomDialog(Context context, String title, String message, boolean showCancelButton, String confirmText, ResultCallback callback) {
        super(context, R.style.CustomDialogTheme);
        Log.d(HomeActivity.TAG, "CustomDialog: " + context);

        this.context = context;
        this.title = title;
        this.message = message;

        this.showCancelButton = showCancelButton;
        this.confirmText = confirmText;

        this.callback = callback;

        this.setContentView(R.layout.custom_dialog);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        setupViews();
    }

    private void setupViews() {
        TextView titleLabel = findViewById(R.id.titleLabel);
        TextView label = findViewById(R.id.label);
        CardView buttonCancel = findViewById(R.id.btnCancelDialog);
        CardView buttonConfirm = findViewById(R.id.btnConfirmDialog);
        TextView tvButtonConfirm = findViewById(R.id.tvConfirm);

        // A null title leaves the title label at whatever visibility the layout gives it.
        if (title != null) {
            titleLabel.setText(title);
            titleLabel.setVisibility(View.VISIBLE);
        }
        label.setText(message);


        if (!showCancelButton) {
            buttonCancel.setVisibility(View.GONE);
        }

        // A null confirmText keeps the label defined in the layout.
        if (confirmText != null) {
            tvButtonConfirm.setText(confirmText);
        }

        buttonConfirm.setOnClickListener(view -> onConfirmClick(view));
        buttonCancel.setOnClickListener(view -> onCancelClick(view));

    }


    // Only one instance is kept; a previous one is dismissed first.
    public static CustomDialog showDialog(Context context, String title, String message, boolean showCancelButton, String confirmText, ResultCallback callback) {
        if (instance != null)
            instance.dismiss();

        instance = new CustomDialog(context, title, message, showCancelButton, confirmText, callback);
        return instance;
    }

    /**
     * The callback is called without a null check, so it must be non-null; it runs before dismiss.
     */
    private void onConfirmClick(View view) {
        this.callback.onResult(true);
        this.dismiss();
    }

    private void onCancelClick(View view) {
        this.callback.onResult(false);
        this.dismiss();
    }
}
