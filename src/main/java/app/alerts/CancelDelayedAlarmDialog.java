/*
 * Full-screen dialog shown while a delayed alarm counts down; its buttons talk to a background
 * service only through broadcasts with an EVENT extra. Each action button needs a long press: a
 * plain tap only shows a hint snackbar, while a long press vibrates and then broadcasts a cancel,
 * fire-now or timer-min event. Cancel first goes through a device-security confirmation when the
 * stored config asks for it. The constructor builds the views and starts a looping title blink,
 * which onStop ends. The host pushes countdown text through setTimerText and photo-upload progress
 * or results through handleImageUpdate.
 */
package app.alerts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.settings.SeguridadFragment;

import utils.ConfirmHelper;

public class CancelDelayedAlarmDialog extends Dialog {


    /**
     * Serves as the Context for broadcasts, strings and system services. The camera button casts
     * it to HomeActivity, so a host of another type throws ClassCastException on that tap.
     */
    private FragmentActivity activity;
    /**
     * Called only by a fire-now long press, with null, so the host decides what to do with the
     * dialog.
     */
    ResultCallback callback;
    private LinearLayout titleLayout;
    TextView titleText;
    TextView timerLabel;
    boolean cancelled = false;
    /**
     * Built in setupViews and restarted by its own end listener; onStop detaches that listener and
     * cancels it.
     */
    private AnimatorSet blinkAnimator;
    private ProgressBar progressBar;
    /**
     * Shown while upload progress is below 100, and hidden at 100 or when a final status arrives.
     */
    private View progressStatusView;

    protected View headerView;
    protected ImageView logoImage;


    /**
     * One-shot suppression flag: the fire-now and five-minute long presses clear it, and every
     * showSnackbar call sets it back to true.
     */
    private boolean showSnackbar = true;

    /**
     * setContentView must come before setupViews, which looks up the child views; MATCH_PARENT in
     * both directions makes the dialog cover the whole screen.
     */
    public CancelDelayedAlarmDialog(final FragmentActivity activity, final ResultCallback callback) {
        super(activity, R.style.CustomDialogTheme);

        this.setContentView(R.layout.cancel_delayed_alarm);
        this.callback = callback;
        this.activity = activity;


        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);


        setupViews();
    }

    /**
     * Confirmation is requested only when all three hold: the pin setting is exactly the string
     * "true", alarm restorations equal 1, and the device reports a secure lock. If confirmation
     * fails, nothing is sent and the dialog stays open.
     */
    private void confirmAndCancel() {
        // Ask for confirmation first when the security check applies.
        if (RenvaTroApplication.getConfig().getPin() != null && RenvaTroApplication.getConfig().getPin().equals("true") && RenvaTroApplication.getInstance().getAlarmRestorations() == 1 && SeguridadFragment.DeviceSecurityChecker.isDeviceSecured(this.activity)) {
            ConfirmHelper.confirm(activity, new ConfirmHelper.ConfirmListener() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                    sendTimerCancel();
                }
            });
        } else {
            sendTimerCancel();
        }
    }

    /**
     * The event value here is written with a space, while the other events use underscores, so the
     * receiver must match each string exactly.
     */
    private void sendFireNow() {
        Intent intent = new Intent("com.renvatro.android.AlertaDelta2.service.impl.OnMyWayService");
        intent.putExtra("EVENT", "TIMER NOW");
        activity.sendBroadcast(intent);
    }

    /**
     * Returning false leaves the long press unconsumed, so Android also delivers the click
     * listener when the finger lifts.
     */
    private boolean onCancelLongPress(View v) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(500);

        confirmAndCancel();
        return false;
    }

    /**
     * A single tap only reminds the user to hold the button; the hint lasts 1500 ms.
     */
    private void onCancelClick(View v) {
        showSnackbar(activity.getString(R.string.alert_keep_btn_press), 1500);
    }

    /**
     * Clearing the flag hides the hint that the following click would show; the broadcast goes out
     * before the callback so the service is told before the host reacts.
     */
    private boolean onFireNowLongPress(View v) {
        showSnackbar = false;
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(500);

        sendFireNow();
        callback.onResult(null);
        return false;
    }

    private void onFireNowClick(View v) {
        showSnackbar(activity.getString(R.string.alert_keep_btn_press), 1500);
    }

    /**
     * Unlike fire-now, this does not call the callback, so the dialog stays open after the
     * timer-min event.
     */
    private boolean onFiveMinLongPress(View view) {
        showSnackbar = false;
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(500);

        sendTimerMin();


        return false;
    }

    private void onFiveMinClick(View view) {
        showSnackbar(activity.getString(R.string.alert_keep_btn_press), 1500);
    }

    private void sendTimerCancel() {
        Intent intent = new Intent("com.renvatro.android.AlertaDelta2.service.impl.OnMyWayService");
        intent.putExtra("EVENT", "TIMER_CANCEL");
        activity.sendBroadcast(intent);
    }

    private void sendTimerMin() {
        Intent intent = new Intent("com.renvatro.android.AlertaDelta2.service.impl.OnMyWayService");
        intent.putExtra("EVENT", "TIMER_MIN");
        activity.sendBroadcast(intent);
    }

    /**
     * One blink cycle is 2000 ms: alpha rises from 0.2 to 1.0 over 1000 ms, then falls back over
     * another 1000 ms, eased at both ends.
     */
    private void createBlinkAnimator() {
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(titleLayout, "alpha", 0.2f, 1.0f);
        fadeIn.setDuration(1000);
        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(titleLayout, "alpha", 1.0f, 0.2f);
        fadeOut.setDuration(1000);
        fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());

        blinkAnimator = new AnimatorSet();
        blinkAnimator.playSequentially(fadeIn, fadeOut);

        blinkAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Restarting on every end makes the blink loop until onStop stops it.
                blinkAnimator.start();
            }
        });

    }

    /**
     * The snackbar uses LENGTH_INDEFINITE and is closed by a Handler on the calling thread after
     * duration ms, for example 1500. It is built even when suppressed, but it is then never shown.
     */
    private void showSnackbar(String message, final int duration) {
        final Snackbar snackbar = Snackbar.make(findViewById(R.id.vieContentPage), message, BaseTransientBottomBar.LENGTH_INDEFINITE);
        snackbar.getView().setBackground(ContextCompat.getDrawable(findViewById(R.id.vieContentPage).getContext(), R.drawable.background_snackbar));
        // Skipped once right after a long press, whose click also fires.
        if (showSnackbar) {
            snackbar.show();

            new Handler().postDelayed(() -> {
                snackbar.dismiss();
            }, duration);
        }
        showSnackbar = true;
    }


    /**
     * The title text comes from the reader config unless that value is empty, in which case a
     * string resource is used; equals is called on the value, so it must not be null.
     */
    @SuppressLint("HandlerLeak")
    protected void setupViews() {

        titleLayout = (LinearLayout) findViewById(R.id.llBackTitle);
        // createBlinkAnimator must run before start(), because it creates blinkAnimator.
        createBlinkAnimator();
        blinkAnimator.start();


        titleText = findViewById(R.id.act_event_estaqui_txt_title_del);
        if (!RenvaTroApplication.getReaderConfig().getOnMyWayButtonText().equals("")) {
            titleText.setText(RenvaTroApplication.getReaderConfig().getOnMyWayButtonText());
        } else {
            titleText.setText(activity.getResources().getString(R.string.on_the_go));
        }
        titleLayout.setBackgroundColor(RenvaTroApplication.getReaderConfig().getOnMyWayPanelColor());

        CardView cancelButton = (CardView) findViewById(R.id.buttonCancel);
        cancelButton.setOnLongClickListener(view -> onCancelLongPress(view));
        cancelButton.setOnClickListener(view -> onCancelClick(view));

        CardView fireNowButton = (CardView) findViewById(R.id.buttonFireNow);
        fireNowButton.setOnLongClickListener(view -> onFireNowLongPress(view));
        fireNowButton.setOnClickListener(view -> onFireNowClick(view));

        LinearLayout fiveMinButton = (LinearLayout) findViewById(R.id.buttonFiveMin);
        fiveMinButton.setOnLongClickListener(view -> onFiveMinLongPress(view));
        fiveMinButton.setOnClickListener(view -> onFiveMinClick(view));

        timerLabel = (TextView) findViewById(R.id.labelTimer);
        // parseColor throws IllegalArgumentException if the resource string is not a valid color.
        timerLabel.setTextColor(Color.parseColor(activity.getString(R.string.text_color)));

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressStatusView = findViewById(R.id.progressStatus);

        // Sends a CANCEL_IMAGE event through the same broadcast action, leaving the cancellation
        // to the service.
        AppCompatButton cancelPhotoButton = (AppCompatButton) findViewById(R.id.cancelPhotoButton);
        cancelPhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent("com.renvatro.android.AlertaDelta2.service.impl.OnMyWayService");
                intent.putExtra("EVENT", "CANCEL_IMAGE");
                activity.sendBroadcast(intent);
            }
        });

        LinearLayout cameraButton = (LinearLayout) findViewById(R.id.buttonCamara);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) activity).takeAlarmPhoto();
            }
        });

    }

    /**
     * The empty override makes the back key do nothing, so only code, not the user, can close the
     * dialog this way.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Runs on first show, after the constructor, and applies branding images from the application
     * object.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        RelativeLayout mainLayout = (RelativeLayout) this.findViewById(R.id.vieContentPage);
        ImageView backgroundLayout = (ImageView) this.findViewById(R.id.backgroundLayout);


        logoImage = (ImageView) this.findViewById(R.id.logo);
        headerView = this.findViewById(R.id.header);


        if (mainLayout != null && headerView != null) {
            BitmapDrawable background = RenvaTroApplication.getInstance().getBackgroundDrawable();
            BitmapDrawable logo = RenvaTroApplication.getInstance().getLogoDrawable();
            if (background != null) {
                backgroundLayout.setImageBitmap(background.getBitmap());
            }
            if (logo != null) {
                backgroundLayout.setImageBitmap(logo.getBitmap());
            }
            // With neither bitmap available, the image falls back to a drawable found by name;
            // getIdentifier returns 0 when no such resource exists.
            if (background == null && logo == null) {
                Context context = RenvaTroApplication.getInstance();
                int resId = context.getResources().getIdentifier("app_background", "drawable",
                        RenvaTroApplication.getInstance().getPackageName());
                backgroundLayout.setImageResource(resId);
            }

            // The logo view uses the cached bitmap if there is one, otherwise the "logo" drawable
            // found by name.
            Bitmap logoBitmap = RenvaTroApplication.getInstance().getLogoBitmap();
            if (logoBitmap != null) {
                logoImage.setImageBitmap(logoBitmap);
            } else {

                Context context = RenvaTroApplication.getInstance();
                int resId = context.getResources().getIdentifier("logo", "drawable",
                        RenvaTroApplication.getInstance().getPackageName());
                logoImage.setImageResource(resId);
            }
        }

    }

    /**
     * Listeners are removed before cancel because cancel also fires onAnimationEnd, whose listener
     * would otherwise start the blink again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        blinkAnimator.removeAllListeners();
        blinkAnimator.cancel();

    }

    /**
     * The progress key wins when both keys are present. For example, 40 shows the status view with
     * the bar at 40, while 100 hides it. A status of true or false hides the view and shows a
     * success or error toast. getExtras() must be non-null, and an intent with neither key changes
     * nothing.
     */
    public void handleImageUpdate(Intent data) {

        if (data.getExtras().containsKey("ON_MY_WAY_IMAGE_PROGRESS")) {
            int progress = data.getExtras().getInt("ON_MY_WAY_IMAGE_PROGRESS");
            if (progressBar != null) {
                if (progressStatusView != null) {
                    if (progress == 100) {
                        progressStatusView.setVisibility(View.GONE);
                    } else {
                        progressStatusView.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(progress);
                }
            }
        } else if (data.getExtras().containsKey("ON_MY_WAY_IMAGE_STATUS")) {
            boolean status = data.getExtras().getBoolean("ON_MY_WAY_IMAGE_STATUS");
            if (status) {
                if (progressStatusView != null) {
                    progressStatusView.setVisibility(View.GONE);
                }
                Toast.makeText(activity, activity.getResources().getString(R.string.sending_image_ok), Toast.LENGTH_LONG).show();
            } else {
                if (progressStatusView != null) {
                    progressStatusView.setVisibility(View.GONE);
                }
                Toast.makeText(activity, activity.getResources().getString(R.string.sending_image_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Any exception from setText is swallowed, leaving the label unchanged.
     */
    public void setTimerText(String text) {
        try {
            timerLabel.setText(text);
        } catch (Exception e) {
        }
    }


    public void setCancelled(boolean b) {
        this.cancelled = b;
    }
}
