/*
 * Second connection screen: it first walks the user through granting permissions, then logs in
 * with a name and phone, or hands a scanned QR code on to the data-display screen. The name and
 * phone can be typed, passed in as extras, or restored from the credential store. A login answer
 * can come from the callback in performLogin, from the event bus subscription registered in
 * onStart, or from the session in onResume once connect was pressed. Each of these goes to
 * onEventLogin, which stores the response and calls navigateAfterLogin to choose the terms screen,
 * a PIN confirmation or the home screen. The idle, retried and permissionRequested flags carry
 * state between these callbacks.
 */
package com.renvatro.android.smartpanicsNG.features.connection;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.connection.connectionfirststep.ConnectionFirstStepActivity;
import com.renvatro.android.smartpanicsNG.features.connection.qr.QrScannerActivity;
import com.renvatro.android.smartpanicsNG.features.flowinit.TermsActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.settings.SeguridadFragment;

import app.login.model.LoginResponse;

import usecase.LoginRequestExecutor;

import qrcode.QrPayload;

import request.LoginCredentials;

import logging.DebugLogger;

import ff.ApiServiceFactory;
import ff.SessionReset;

import io.reactivex.disposables.CompositeDisposable;

import tasks.LoginFollowUpTask;

import events.AlarmNotifier;
import org.greenrobot.eventbus.Subscribe;

import flags.SessionFlags;

import helpers.ActivityHelper;
import helpers.CredentialStore;

import base.BaseActivity;

import session.SessionManager;

import callback.ResponseCallback;

import common.DownloadListener;
import utils.ConfirmHelper;

import scheduler.SchedulerProvider;
import api.ApiClientFactory;

public class ConnectionSecondStepActivity extends BaseActivity implements DownloadListener {

    private static final String LOG_TAG = ConnectionSecondStepActivity.class.getSimpleName();
    /**
     * Stays true until the connect button is pressed. onResume replays a session login response
     * only when it is false, so a response stored earlier does not make this screen navigate away
     * on its own.
     */
    private boolean idle = true;
    /**
     * Allows one automatic retry. The first failed login sets it to false and runs performLogin
     * again, and a second failure shows the error. Nothing in this class sets it back to true, so
     * later attempts in the same instance get no retry.
     */
    private boolean retried = true;
    private CompositeDisposable subscriptions = new CompositeDisposable();
    private RelativeLayout loadingView;
    private AppCompatEditText inputName;
    private AppCompatEditText inputPhone;
    private View noAccountText;
    private TextView nextLabel;
    private ImageView arrowImage;
    private LinearLayout infoLayout, stepsLayout, permInfoLayout;
    private ScrollView step1Scroll;
    private CardView startCard;
    private LinearLayout manualConnLayout;
    /**
     * Becomes true once the permission request has been shown, when the intent extra says so, or
     * when no permission is missing. After that, a tap on the start card reveals the manual form
     * instead of asking again.
     */
    private boolean permissionRequested = false;

    /**
     * Chooses the next screen from the login config. A non-blank server URL sets TERMS in the
     * CONFIG preferences and opens the terms screen. Otherwise it sets TERMS to false, marks
     * configuration finished and goes home. The home step sits behind a confirm dialog when the
     * PIN setting is "true", this is the first app start and the device is secured. For example, a
     * URL of "  " trims to empty and takes the home path.
     */
    private void navigateAfterLogin(LoginResponse response) {
        String serverUrl = response.getConfig().getServerUrl();
        if (serverUrl != null && !serverUrl.trim().equals("")) {
            SharedPreferences.Editor editor = getSharedPreferences("CONFIG", MODE_PRIVATE).edit();
            editor.putBoolean("TERMS", true);
            editor.apply();
            Log.d(LOG_TAG, "Intent to TermsActivity");
            Intent startIntent = new Intent(ConnectionSecondStepActivity.this, TermsActivity.class);// Definir la Activity a la cual se debe saltar
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// Limpiar todas las activities previas
            startIntent.putExtra("config", true);
            startActivity(startIntent);
            this.finish();
        } else {
            SharedPreferences.Editor editor1 = getSharedPreferences("CONFIG", MODE_PRIVATE).edit();
            editor1.putBoolean("TERMS", false);
            editor1.putBoolean("CONFIG_FINISHED", true);
            editor1.apply();

            // All four conditions must hold for the dialog to appear. If the user cancels, nothing
            // happens and this screen stays open.
            if (RenvaTroApplication.getConfig().getPin() != null && RenvaTroApplication.getConfig().getPin().equals("true") && RenvaTroApplication.getInstance().getAppStarts() == 1 && SeguridadFragment.DeviceSecurityChecker.isDeviceSecured(ConnectionSecondStepActivity.this)) {
                ConfirmHelper.show(ConnectionSecondStepActivity.this, new ConfirmHelper.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Intent startIntent = new Intent(ConnectionSecondStepActivity.this, HomeActivity.class);
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// Limpiar todas las activities previas
                        startIntent.putExtra("no_countdown", false);
                        startActivity(startIntent);
                        finish();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } else {

                // Set only on the path without PIN confirmation, just before the home screen is
                // started.
                SessionFlags.setFromLogin(true);
                // Intent para ir a la Activity Principal
                Log.d(LOG_TAG, "Intent to HomeActivity");
                Intent startIntent = new Intent(this, HomeActivity.class);// Definir la Activity a la cual se debe saltar
                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// Limpiar todas las activities previas
                startActivity(startIntent);
                finish();
            }
            // Runs right after the dialog is shown or the home screen is started, without waiting
            // for the user to confirm.
            RenvaTroApplication.getInstance().updateTrackingService();
        }
    }

    /**
     * Needs READ_PHONE_STATE; without it only a toast appears. Credentials (trimmed name,
     * digits-only phone) are saved before the empty check, so blank fields also overwrite the
     * store. idle is cleared first so that onResume may replay a session login.
     */
    private void onConnectClicked(View view) {
        this.idle = false;
        noAccountText.setVisibility(View.GONE);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            String name = this.inputName.getText().toString();
            String phone = this.inputPhone.getText().toString();
            saveCredentials(name, phone);
            if (!name.equals("") && !phone.equals("")) {
                performLogin(name, phone);
            } else {
                Toast.makeText(this, R.string.check_fields, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.permission_denied_sim_android, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the scanner with request code 1, which onActivityResult matches. Without CAMERA
     * permission it shows a toast instead.
     */
    private void onScanClicked(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(ConnectionSecondStepActivity.this, QrScannerActivity.class);
            startActivityForResult(intent, 1);
        } else {
            Toast.makeText(this, R.string.permission_denied_android, Toast.LENGTH_LONG).show();
            getMissingPermissions();
        }
    }

    /**
     * Two-tap flow. The first tap changes the label to "next", shows the arrow and asks for the
     * missing permissions. Any later tap hides the intro and shows the manual form and the connect
     * button, plus the signature block when QR signature is enabled. onCreate does the same reveal
     * when no permission is missing.
     */
    private void onStartClicked(View view) {
        if (!permissionRequested) {
            permissionRequested = true;
            nextLabel.setText(getString(R.string.next));
            arrowImage.setVisibility(View.VISIBLE);
            requestMissingPermissions(getMissingPermissions());
        } else {
            step1Scroll.setVisibility(View.GONE);
            startCard.setVisibility(View.GONE);
            manualConnLayout.setVisibility(View.VISIBLE);
            testButton.setVisibility(View.VISIBLE);

            if (RenvaTroApplication.getConfig().isQrSignatureEnabled()) {
                findViewById(R.id.llQrSignature).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.llQrSignature).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a new executor for each attempt, using the shared API client and scheduler. On
     * success the loading view is hidden and the response goes to onEventLogin. On error the
     * request is repeated once with the same name and phone, and the loading view stays visible
     * during that retry.
     */
    private void performLogin(final String name, final String phone) {
        showLoading(true);

        ResponseCallback<LoginResponse> callback = new ResponseCallback<LoginResponse>() {

            @Override
            public void onSuccess(LoginResponse loginResponse) {
                Log.d(LOG_TAG, "loginResponse: " + loginResponse.toString());
                showLoading(false);
                onEventLogin(loginResponse);
            }

            @Override
            public void onError(Throwable error) {
                if (retried) {
                    new DebugLogger().log("Retried to connect because first tried fail.");
                    retried = false;
                    performLogin(name, phone);
                } else {
                    showLoading(false);
                    Toast.makeText(ConnectionSecondStepActivity.this, getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onComplete() {
            }
        };

        LoginRequestExecutor executor = new LoginRequestExecutor(ApiClientFactory.getInstance(), SchedulerProvider.getInstance());
        executor.setCredentials(new LoginCredentials(name, phone));
        executor.execute(callback);
    }

    /**
     * Shows the app name with a fixed version label. It then attaches the shared watcher to both
     * inputs so the connect button state follows every edit.
     */
    private void bindInputs() {
        TextView versionLabel = findViewById(R.id.tvAppVersion);
        String version = getString(R.string.app_name) + " V24.08.09";
        versionLabel.setText(version);
        inputName.addTextChangedListener(textWatcher);
        inputPhone.addTextChangedListener(textWatcher);
    }

    /**
     * Normalizes before storing. For example, name "  Test User " becomes "Test User" and phone
     * "+54 (11) 555-1234" becomes "54115551234".
     */
    private void saveCredentials(String nameValue, String phoneValue) {
        String name = nameValue.trim();
        String phone = phoneValue.replaceAll("[^0-9]", "");
        CredentialStore.setName(name);
        CredentialStore.setPhone(phone);
    }

    private void showLoading(boolean visible) {
        if (visible) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after setContentView, because it binds every view field the rest of the class uses,
     * including testButton, before bindInputs attaches the watcher. Name and phone extras prefill
     * the inputs and lock them, while a missing or empty extra leaves the field editable. onStart
     * runs later and can still replace these values with stored credentials.
     */
    protected void initViews() {
        infoLayout = findViewById(R.id.llInfo);
        stepsLayout = findViewById(R.id.llSteps);
        permInfoLayout = findViewById(R.id.ll_perm_info);
        step1Scroll = findViewById(R.id.svStep1);
        startCard = findViewById(R.id.btn_comenzar);
        manualConnLayout = findViewById(R.id.ll_conn_manual);
        nextLabel = findViewById(R.id.tvNombre);
        arrowImage = findViewById(R.id.ivFlecha);
        loadingView = findViewById(R.id.view_loading);
        inputName = findViewById(R.id.inputName);
        inputPhone = findViewById(R.id.inputTelefono);
        noAccountText = findViewById(R.id.txNoAccount);
        testButton = findViewById(R.id.buttonTest);
        CardView scanButton = findViewById(R.id.buttonReadQR);
        this.bindInputs();

        String name;
        String phone;

        if (getIntent().getExtras() != null) {
            name = getIntent().getExtras().getString("name");
            phone = getIntent().getExtras().getString("phone");
        } else {
            name = null;
            phone = null;
        }

        if (name != null && !name.equals("")) {
            inputName.setText(name);
            inputName.setEnabled(false);
        }

        if (phone != null && !phone.equals("")) {
            inputPhone.setText(phone);
            inputPhone.setEnabled(false);
        }
        testButton.setOnClickListener(this::onConnectClicked);
        scanButton.setOnClickListener(this::onScanClicked);
        startCard.setOnClickListener(this::onStartClicked);
    }

    /**
     * Called when the image download started in onEventLogin finishes; it calls refreshConfig
     * again.
     */
    @Override
    public void onImagesDownloaded() {
        refreshConfig();
    }

    /**
     * A null getSmartPanic() means no account: the no-account text and a toast are shown, and
     * nothing is stored. Otherwise the response is stored in the application, images download with
     * this activity as listener, the follow-up task starts and navigation follows.
     */
    @Subscribe
    public void onEventLogin(LoginResponse loginResponse) {
        if (loginResponse.getSmartPanic() == null) {
            new DebugLogger().log(getResources().getString(R.string.no_account));
            noAccountText.setVisibility(View.VISIBLE);
            Toast.makeText(this, getResources().getString(R.string.no_account), Toast.LENGTH_LONG).show();
        } else {
            RenvaTroApplication.getInstance().setLoginResponse(loginResponse, false);
            RenvaTroApplication.getInstance().downloadImages(this);
            new LoginFollowUpTask().start(null);
            navigateAfterLogin(loginResponse);
        }
    }

    /**
     * Hides both info panels and shows the steps list again; infoPermisos does the reverse.
     */
    public void btnCerrarInfo(View view) {
        infoLayout.setVisibility(View.GONE);
        permInfoLayout.setVisibility(View.GONE);
        stepsLayout.setVisibility(View.VISIBLE);
    }

    public void infoPermisos(View view) {
        stepsLayout.setVisibility(View.GONE);
        permInfoLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Handles only request code 1 with RESULT_OK, so a cancelled scan is ignored. A parsed code
     * with both IP and port non-empty clears the session and API services, then opens the
     * data-display screen with every QR field. A code missing either value leaves this screen open
     * with no message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String qrString = data.getStringExtra("code");
                QrPayload qrCode = QrPayload.parse(qrString);
                if (!qrCode.getIp().isEmpty() && !qrCode.getPort().isEmpty()) {
                    Intent startIntent = new Intent(this, ConnectionFirstStepShowDataActivity.class);// Definir la Activity a la cual se debe saltar
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// Limpiar todas las activities previas
                    startIntent.putExtra("protocol", qrCode.getProtocol());
                    startIntent.putExtra("ip", qrCode.getIp());
                    startIntent.putExtra("port", qrCode.getPort());
                    startIntent.putExtra("name", qrCode.getName());
                    startIntent.putExtra("phone", qrCode.getPhone());
                    startIntent.putExtra("accountId", qrCode.getAccountId());
                    startIntent.putExtra("grupoId", qrCode.getGroupId());
                    startIntent.putExtra("from_activity", "act_second_step");
                    SessionReset.clearSession();
                    ApiServiceFactory.resetServices();
                    startActivity(startIntent);
                    finish();
                }
            }
        }
    }

    /**
     * When QR signature is off, back returns to the first step with a marker extra; otherwise it
     * only closes this screen.
     */
    @Override
    public void onBackPressed() {
        if (!RenvaTroApplication.getConfig().isQrSignatureEnabled()) {
            Intent start = new Intent(this, ConnectionFirstStepActivity.class);
            start.putExtra("back_button_pressed", "back_button_pressed");
            startActivity(start);
        }
        finish();
    }

    /**
     * Config is refreshed before initViews binds the views. The manual form is revealed when no
     * permission is missing or when the extra reports an earlier request, and this also sets
     * permissionRequested so the start card is skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection_second_step_activity);
        Log.d(LOG_TAG, "onCreate");
        this.refreshConfig();
        this.initViews();
        ActivityHelper.lockPortrait(this);
        // The extra is read under this exact key, so a caller must put it under the same spelling.
        if (getIntent().hasExtra("permisisionRequested")) {
            permissionRequested = getIntent().getExtras().getBoolean("permisisionRequested");
        }
        if (getMissingPermissions().size() == 0 || permissionRequested) {
            step1Scroll.setVisibility(View.GONE);
            startCard.setVisibility(View.GONE);
            permissionRequested = true;
            manualConnLayout.setVisibility(View.VISIBLE);
            testButton.setVisibility(View.VISIBLE);

            if (RenvaTroApplication.getConfig().isQrSignatureEnabled()) {
                findViewById(R.id.llQrSignature).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.llQrSignature).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing disposes of any subscription still held in the composite.
        this.subscriptions.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        LoginResponse response = SessionManager.getLoginResponse();
        // Once connect has been pressed, a login response already in the session is handled again.
        // This lets a login that finished while the screen was stopped still lead to navigation.
        if (response != null && !idle) {
            this.onEventLogin(response);
        }
    }

    /**
     * Fills the inputs before registering on the bus. Stored credentials come first, and when the
     * stored name is empty both values come from the server config. A null or empty value leaves
     * its field unchanged.
     */
    @Override
    public void onStart() {
        String name = CredentialStore.getName();
        String phone = CredentialStore.getPhone();

        if (name.isEmpty()) {
            name = RenvaTroApplication.getServerConfig().getName();
            phone = RenvaTroApplication.getServerConfig().getPhone();
        }

        if (name != null && !name.isEmpty()) {
            inputName.setText(name);
        }

        if (phone != null && !phone.isEmpty()) {
            inputPhone.setText(phone);
        }
        AlarmNotifier.getInstance().register(this);
        super.onStart();
    }

    /**
     * Saves the current inputs so the next onStart restores them, then unregisters from the bus to
     * match onStart.
     */
    @Override
    public void onStop() {
        String name = inputName.getText().toString().trim();
        String phone = inputPhone.getText().toString().replaceAll("[^0-9]", "");
        this.saveCredentials(name, phone);
        AlarmNotifier.getInstance().unregister(this);
        super.onStop();
    }

    /**
     * Enables the connect button only when both fields are non-empty and the phone text has at
     * least 6 characters. For example, "12345" keeps it disabled and "123456" enables it. The
     * length counts every character, not only digits.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (!inputName.getText().toString().isEmpty() && !inputPhone.getText().toString().isEmpty() && inputPhone.getText().length() >= 6) {
                testButton.setCardBackgroundColor(getColor(R.color.lockedColor));
                testButton.setEnabled(true);
            } else {
                testButton.setCardBackgroundColor(getColor(R.color.buttonDisabled));
                testButton.setEnabled(false);
            }
        }
    };
    /**
     * Connect button; bound in initViews, toggled by textWatcher and made visible by the reveal
     * steps.
     */
    private CardView testButton;
}
