/*
 * Runs the first step of pointing the app at an alarm server, in one of two modes chosen by the
 * numeric provider id resource. Zero gives a manual flow, where the address comes from a QR scan
 * or from typed ip and port. A positive id gives a provider flow: a country is picked, that
 * country's providers are fetched, and the chosen provider fills the ip and port. onCreate reads
 * the extras and the id, then bindViews finds the shared views and calls the matching setup
 * method; later handlers branch on providerId again and switch layouts only by visibility. Both
 * flows end in connect, and the fields are saved through ConnectionStorage when a test is made and
 * in onStop, and restored in onStart.
 */
package com.renvatro.android.smartpanicsNG.features.connection.connectionfirststep;

import app.alerts.CustomDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;

import com.bumptech.glide.Glide;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.connection.ConnectionFirstStepShowDataActivity;
import com.renvatro.android.smartpanicsNG.features.connection.ConnectionSecondStepActivity;
import com.renvatro.android.smartpanicsNG.features.connection.qr.QrScannerActivity;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;
import com.renvatro.android.smartpanicsNG.service.impl.SendLogsService;

import ff.ApiService;
import ff.ApiServiceFactory;
import ff.SessionReset;

import gb.AlarmEntry;

import qrcode.QrPayload;

import hb.AppCountry;
import hb.CountryResponse;

import logging.DebugLogger;

import hf.LogCallback;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jb.Provider;

import kf.LogCollector;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import oc.CountryAdapter;

import pc.ConnectionTester;

import qf.ProviderPreferences;

import appsettings.AppPreferences;
import appsettings.ConnectionStorage;

import base.BaseActivity;

import tracking.TrackingPrefs;

import io.reactivex.observers.DisposableSingleObserver;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.bumptech.glide.request.RequestOptions;

import xf.AlarmTypes;
import utils.AppUtils;
import xf.NetworkUtils;

public class ConnectionFirstStepActivity extends BaseActivity {
    private final static String logTag = "@-" + ConnectionFirstStepActivity.class.getSimpleName();

    /**
     * bindViews assigns the shared views in onCreate and again after each log export callback. The
     * manual-only layouts and the provider-only views are assigned only by the setup method of the
     * active mode, so they stay null in the other mode, and every handler checks providerId before
     * touching them.
     */
    private ImageView arrowImage, providerImage;
    private TextView nameText;
    private CardView testButton;
    private CardView startButton;
    private CardView manualButton;
    private CardView readQrButton;
    private CardView providerButton;
    private CardView formButton;
    private CardView backButton;
    private LinearLayout connTypeLayout;
    private LinearLayout manualLayout;
    private LinearLayout successLayout;
    private LinearLayout errorLayout;
    private LinearLayout permInfoLayout;
    private LinearLayout manualInfoLayout;
    private LinearLayout connTypeInfoLayout;
    private LinearLayout infoLayout;
    private LinearLayout stepsLayout;
    private LinearLayout buttonsLayout;
    private LinearLayout step1Layout;
    private LinearLayout step2Layout;
    private LinearLayout step3Layout;
    private LinearLayout otherProviderLayout;
    private AppCompatButton sendLogButton;
    private AppCompatEditText ipInput;
    private AppCompatEditText portInput;
    private RelativeLayout loadingView;
    private Spinner countrySpinner;
    private ScrollView step1Scroll;

    private LogExportTask logTask;

    private final int maxSteps = 2;
    /**
     * Set when the launching intent carries any extras bundle. onStart then clears both fields
     * instead of restoring the stored connection values.
     */
    private boolean hasExtras = false;
    /**
     * Holds the back_button_pressed extra, which is null when the bundle lacks that key.
     */
    private String backButtonPressed = "";

    /**
     * Collects the connection-test observers created in connect so that onDestroy can dispose any
     * test that is still pending.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public ConnectionFirstStepActivity() {
    }

    /**
     * Parsed from a string resource in onCreate. Zero means manual mode and a positive value means
     * provider mode. The value is also the first folder of the provider image path and is sent to
     * the picker under its pais key.
     */
    int providerId = 0;
    /**
     * Stays null until providersCallback stores a response body, and becomes an empty list when
     * the spinner returns to its prompt row. Both picker buttons refuse to open while it is null
     * or empty and show the login error toast.
     */
    private List<Provider> providers = null;
    private final Provider selectedProvider = null;
    private ApiService apiService;
    /**
     * Cleared only when setupCountrySpinner receives exactly one country. onContinueClick then
     * opens step 3 directly, and the back button on step 3 returns to step 1 instead of step 2.
     */
    private boolean usesStep2 = true;
    /**
     * Set once permissions have been requested, or in onCreate when none are missing. onStartClick
     * uses it to tell the first tap from the second, and it is forwarded to the second-step
     * activity.
     */
    private boolean permissionRequested = false;

    private final TextWatcher inputWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            boolean canTest = !ipInput.getText().toString().isEmpty() && !portInput.getText().toString().isEmpty();
            testButton.setCardBackgroundColor(getColor(!canTest ? R.color.buttonDisabled : R.color.lockedColor));
            testButton.setEnabled(canTest);
        }
    };

    /**
     * Receives the result of fetchProviders. A successful, non-empty list is kept for the picker
     * buttons. An empty or null body, or an HTTP error, clears both fields and shows the login
     * error toast. A network failure only hides the loading view and leaves providers unchanged.
     */
    Callback<List<Provider>> providersCallback = new Callback<List<Provider>>() {
        @Override
        public void onResponse(Call<List<Provider>> call, Response<List<Provider>> response) {
            showLoading(false);
            if (response.isSuccessful()) {
                providers = response.body();
                if (providers != null && !providers.isEmpty()) {
                    int cantRegistros = providers.size();
                } else {
                    ipInput.setText("");
                    portInput.setText("");
                    Toast.makeText(ConnectionFirstStepActivity.this, R.string.login_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ConnectionFirstStepActivity.this, R.string.login_error, Toast.LENGTH_SHORT).show();
                ipInput.setText("");
                portInput.setText("");
            }
        }

        @Override
        public void onFailure(Call<List<Provider>> call, Throwable t) {
            showLoading(false);
        }
    };

    /**
     * Receives the countries request made by fetchProviderDetails. A successful non-null body
     * builds the spinner, while a successful null body only hides the loading view. An HTTP error
     * or a failure shows the login error toast.
     */
    Callback<CountryResponse> providerCallback = new Callback<CountryResponse>() {
        @Override
        public void onResponse(Call<CountryResponse> call, Response<CountryResponse> response) {
            showLoading(false);
            if (response.isSuccessful()) {
                CountryResponse countriesRs = response.body();
                if (countriesRs != null)
                    setupCountrySpinner(countriesRs);
            } else {
                Toast.makeText(ConnectionFirstStepActivity.this, R.string.login_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(Call<CountryResponse> call, Throwable t) {
            Toast.makeText(ConnectionFirstStepActivity.this, R.string.login_error, Toast.LENGTH_SHORT).show();
            showLoading(false);
        }
    };

    /**
     * Closes whichever info panel is open by hiding the container and all three panels, then shows
     * the steps again. It reverses infoManual, infoPermisos and infoTipoConn.
     */
    public void btnCerrarInfo(View view) {
        infoLayout.setVisibility(View.GONE);
        permInfoLayout.setVisibility(View.GONE);
        connTypeInfoLayout.setVisibility(View.GONE);
        manualInfoLayout.setVisibility(View.GONE);
        stepsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Starts two log paths at once: a one-time SendLogsService work request, and a load of the
     * alarm entries that LogExportTask turns into a shareable file. bindViews runs on either
     * loader outcome; in provider mode this also requests the countries again.
     */
    public void btnEnviarLog(View view) {
        showLoading(true);
        WorkManager.getInstance(this).enqueue(new OneTimeWorkRequest.Builder(SendLogsService.class).build());
        new LogCollector().load(new LogCallback() {
            @Override
            public void onEmpty() {
                bindViews();
            }

            @Override
            public void onData(Object input) {
                try {
                    // The loader's object is cast unchecked to a list of AlarmEntry. Any exception
                    // while creating or starting the task is caught and dropped, so no file is
                    // produced and no message appears.
                    logTask = new LogExportTask((List<AlarmEntry>) input);
                    // The thread pool executor lets this task run in parallel instead of waiting
                    // behind other AsyncTasks on the default serial executor.
                    logTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                } catch (Exception e) {
                }
                bindViews();
            }
        }, -1);
    }

    // The send-log button is revealed after tapping the logo four times
    private int tapCount = 4;
    /**
     * Each tap lowers tapCount by one, and the button is shown only when the count is exactly
     * zero. The counter is never reset within one activity instance.
     */
    public void imgLogoAction(View view) {
        tapCount--;
        if (tapCount == 0) {
            sendLogButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Replaces the steps with the info container showing only the manual panel; btnCerrarInfo
     * undoes it. The two methods that follow do the same for the permission and connection-type
     * panels.
     */
    public void infoManual(View view) {
        stepsLayout.setVisibility(View.GONE);
        manualInfoLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.VISIBLE);
    }

    public void infoPermisos(View view) {
        stepsLayout.setVisibility(View.GONE);
        permInfoLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.VISIBLE);
    }

    public void infoTipoConn(View view) {
        stepsLayout.setVisibility(View.GONE);
        connTypeInfoLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.VISIBLE);
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes from the QR scanner started in onReadQrClick. Request code 2 comes
        // from the provider picker opened by either provider button.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The scanned text under "code" is parsed into protocol, ip, port, name, phone,
                // account and group values. The result is acted on only when both ip and port are
                // non-empty; otherwise the screen stays as it is and no message is shown.
                QrPayload dataFromQR = QrPayload.parse(data.getStringExtra("code"));
                if (!dataFromQR.getIp().isEmpty() && !dataFromQR.getPort().isEmpty()) {
                    Intent intent = new Intent(ConnectionFirstStepActivity.this, ConnectionFirstStepShowDataActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("protocol", dataFromQR.getProtocol());
                    intent.putExtra("ip", dataFromQR.getIp());
                    intent.putExtra("port", dataFromQR.getPort());
                    intent.putExtra("name", dataFromQR.getName());
                    intent.putExtra("phone", dataFromQR.getPhone());
                    intent.putExtra("accountId", dataFromQR.getAccountId());
                    intent.putExtra("grupoId", dataFromQR.getGroupId());
                    intent.putExtra("from_activity", "act_first_step");
                    // The session and the factory's services are reset before the data screen
                    // opens, in the same order connect uses on success. The clear-top flag
                    // together with finish keeps this screen off the back stack.
                    SessionReset.clearSession();
                    ApiServiceFactory.resetServices();
                    startActivity(intent);
                    finish();
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // The picker returns the chosen provider as JSON under its provider key. If Gson
                // decodes it to null, the screen is left unchanged.
                String itemGson = data.getStringExtra(SelectProviderActivity.Companion.getProviderKey());
                Provider provider = new Gson().fromJson(itemGson, Provider.class);
                if (provider != null) {
                    // The path is built from providerId and the chosen provider's id. For example,
                    // providerId 7 and provider id 12 give ".../7/12.jpeg" under the provider
                    // image folder.
                    String imageUrl = "https://assets.example/providerImages/" + providerId + "/" + provider.getId() + ".jpeg";
                    Log.d("ImageProviderAdapter", "Imagen: " + imageUrl);
                    // Glide shows a grey placeholder while loading, then centre-crops the image
                    // and rounds its corners with a 25 pixel radius.
                    RequestOptions requestOptions = new RequestOptions().centerCrop()
                            .transform(new RoundedCorners(25))
                            .placeholder(new ColorDrawable(Color.GRAY));
                    Glide.with(this).load(imageUrl).apply(requestOptions).into(providerImage);
                    ipInput.setText(provider.getIp());
                    portInput.setText(String.valueOf(provider.getPuerto()));

                    // Provider mode has no text watcher, so filling the fields here does not
                    // enable the test button; it is enabled and recoloured directly.
                    testButton.setEnabled(true);
                    testButton.setCardBackgroundColor(getColor(R.color.lockedColor));
                    providerImage.setVisibility(View.VISIBLE);
                    // The select button is swapped for the provider image and the other-provider
                    // row, which reopens the same picker. The provider's dealer is stored in
                    // ProviderPreferences.
                    providerButton.setVisibility(View.GONE);
                    otherProviderLayout.setVisibility(View.VISIBLE);
                    ProviderPreferences.setDealer(provider.getDealer());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The ip and port are reset in the server settings only. The onStop that follows
        // finish still saves the current field values through ConnectionStorage.
        RenvaTroApplication.getServerConfig().setIp("");
        RenvaTroApplication.getServerConfig().setPort("0");
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        if (b != null) {
            // Any extras bundle sets hasExtras, even one that lacks back_button_pressed.
            backButtonPressed = b.getString("back_button_pressed");
            hasExtras = true;
        }

        // The provider id resource must parse as an int. Integer.parseInt throws
        // NumberFormatException otherwise, and this happens before the layout is set.
        providerId = Integer.parseInt(getString(R.string.id_provider));
        apiService = ApiServiceFactory.getApiService();
        setContentView(R.layout.connection_first_step_activity);
        AppPreferences.init(this);
        Log.d(logTag, "onCreate");

        setupBaseViews();
        bindViews();
        // When no permission is missing, the intro scroll and start button are skipped and the
        // connection-type choice appears at once. permissionRequested is set as if the request had
        // already run, so onStartClick's second branch matches this state.
        if (getMissingPermissions().size() == 0) {
            step1Scroll.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
            permissionRequested = true;
            step1Layout.setVisibility(View.VISIBLE);
            connTypeLayout.setVisibility(View.VISIBLE);
            readQrButton.setVisibility(View.VISIBLE);
            manualButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the views both modes share, disables the test button, writes the version label, runs
     * the mode-specific setup and attaches the click listeners. It also runs after each log
     * export, so every step must tolerate being repeated; each manual-mode run registers
     * inputWatcher on the fields once more.
     */
    protected void bindViews() {
        ipInput = findViewById(R.id.inputIp);
        portInput = findViewById(R.id.inputPuerto);
        loadingView = findViewById(R.id.view_loading);
        testButton = findViewById(R.id.buttonTest);
        readQrButton = findViewById(R.id.buttonReadQR);
        backButton = findViewById(R.id.btn_volver);
        step1Scroll = findViewById(R.id.svStep1);
        nameText = findViewById(R.id.tvNombre);
        arrowImage = findViewById(R.id.ivFlecha);
        startButton = findViewById(R.id.btn_comenzar);
        connTypeLayout = findViewById(R.id.ll_select_type_conn);
        manualButton = findViewById(R.id.btn_manual);
        stepsLayout = findViewById(R.id.llSteps);
        infoLayout = findViewById(R.id.llInfo);
        permInfoLayout = findViewById(R.id.ll_perm_info);
        manualInfoLayout = findViewById(R.id.ll_manual_info);
        connTypeInfoLayout = findViewById(R.id.ll_select_type_conn_info);
        step1Layout = findViewById(R.id.llStep1);
        sendLogButton = findViewById(R.id.btnSendLog);
        // The test button starts disabled. In manual mode the watcher enables it; in provider mode
        // a spinner choice or a picker result does.
        testButton.setEnabled(false);

        TextView versionText = findViewById(R.id.tvAppVersion);
        versionText.setText(getString(R.string.app_name) + " V24.08.09");

        if (providerId > 0) {
            setupProviderViews();
        } else {
            setupManualViews();
        }

        testButton.setOnClickListener(this::onConnectClick);
        readQrButton.setOnClickListener(this::onReadQrClick);
        backButton.setOnClickListener(this::onBackClick);
        startButton.setOnClickListener(this::onStartClick);
    }

    /**
     * Assigns the manual, success and error layouts that connect, onBackClick and onConnectClick
     * use when providerId is 0. It also hooks the watcher to both fields and the manual button to
     * its handler.
     */
    private void setupManualViews() {
        manualLayout = findViewById(R.id.ll_conn_manual);
        successLayout = findViewById(R.id.ll_conn_success);
        errorLayout = findViewById(R.id.ll_conn_error);

        ipInput.addTextChangedListener(inputWatcher);
        portInput.addTextChangedListener(inputWatcher);
        manualButton.setOnClickListener(this::onManualClick);
    }

    /**
     * Hides the contenedor view and requests the countries. The provider and test buttons stay
     * disabled until the countries response or a spinner choice enables them.
     */
    private void setupProviderViews() {
        countrySpinner = findViewById(R.id.spnCountry);
        providerButton = findViewById(R.id.btnProvider);
        providerImage = findViewById(R.id.image);
        otherProviderLayout = findViewById(R.id.llOtherProvider);
        formButton = findViewById(R.id.btnForm);
        buttonsLayout = findViewById(R.id.llBotones);
        step2Layout = findViewById(R.id.llStep2);
        step3Layout = findViewById(R.id.llStep3);

        formButton.setOnClickListener(this::onContinueClick);
        providerButton.setOnClickListener(this::onSelectProviderClick);
        otherProviderLayout.setOnClickListener(this::onOtherProviderClick);

        findViewById(R.id.contenedor).setVisibility(View.GONE);
        fetchProviderDetails();
        providerButton.setEnabled(false);
        testButton.setEnabled(false);
        countrySpinner.setEnabled(true);
    }

    /**
     * The id is sent as a string, and the loading view stays visible until providerCallback hides
     * it.
     */
    private void fetchProviderDetails() {
        showLoading(true);
        apiService.getCountries(String.valueOf(providerId)).enqueue(providerCallback);
    }

    /**
     * Handles three cases: without network a warning dialog is shown; with camera permission
     * granted the scanner opens under request code 1; otherwise a toast is shown. Unlike
     * onStartClick, this path does not call requestMissingPermissions.
     */
    private void onReadQrClick(View view) {
        if (!NetworkUtils.isConnected(this)) {
            CustomDialog errorDialog = new CustomDialog(
                    this,
                    getString(R.string.warning),
                    getString(R.string.check_internet_conection),
                    false,
                    getString(R.string.accept),
                    result -> ignoreValue(result)
            );
            errorDialog.show();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent qrIntent = new Intent(this, QrScannerActivity.class);
            startActivityForResult(qrIntent, 1);
        } else {
            Toast.makeText(this, R.string.permission_denied_android, Toast.LENGTH_LONG).show();
            getMissingPermissions();
        }
    }

    /**
     * Manual mode: from the form, back returns to the connection-type choice, clears both fields
     * and hides the back and test buttons; from the error layout it returns to the form and shows
     * the test button again. Provider mode: step 2 goes back to step 1, step 3 goes to step 2 when
     * usesStep2 is set and otherwise to step 1, and any other state does nothing.
     */
    private void onBackClick(View view) {
        View nextLayout;
        if (providerId == 0) {
            // isShown is true only when the view and all of its ancestors are visible, so a hidden
            // parent also counts as not shown.
            if (!errorLayout.isShown()) {
                manualLayout.setVisibility(View.GONE);
                connTypeLayout.setVisibility(View.VISIBLE);
                ipInput.setText("");
                portInput.setText("");
                backButton.setVisibility(View.GONE);
                readQrButton.setVisibility(View.VISIBLE);
                manualButton.setVisibility(View.VISIBLE);
                testButton.setVisibility(View.GONE);
                return;
            }
            errorLayout.setVisibility(View.GONE);
            manualLayout.setVisibility(View.VISIBLE);
            // nextLayout is the single view that every non-returning branch makes visible at the
            // end.
            nextLayout = testButton;
        } else if (step2Layout.isShown()) {
            buttonsLayout.setVisibility(View.GONE);
            step2Layout.setVisibility(View.GONE);
            nextLayout = step1Layout;
        } else if (step3Layout.isShown()) {
            step3Layout.setVisibility(View.GONE);
            if (usesStep2) {
                step2Layout.setVisibility(View.VISIBLE);
                // Step 2 re-enables the test button because the forward tap from step 2 to step 3
                // disabled it.
                testButton.setEnabled(true);
                testButton.setCardBackgroundColor(getColor(R.color.lockedColor));
                return;
            }
            buttonsLayout.setVisibility(View.GONE);
            nextLayout = step1Layout;
        } else {
            return;
        }
        nextLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Works as a two-tap flow. The first tap records the request, sets nameText to the next
     * string, shows the arrow and asks for any missing permissions. The second tap reveals the
     * connection-type choice, the same state onCreate shows when nothing is missing.
     */
    private void onStartClick(View view) {
        if (permissionRequested) {
            step1Scroll.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
            step1Layout.setVisibility(View.VISIBLE);
            connTypeLayout.setVisibility(View.VISIBLE);
            readQrButton.setVisibility(View.VISIBLE);
            manualButton.setVisibility(View.VISIBLE);
        } else {
            permissionRequested = true;
            nameText.setText(getString(R.string.next));
            arrowImage.setVisibility(View.VISIBLE);
            requestMissingPermissions(getMissingPermissions());
        }
    }

    /**
     * After the network check, step 1 is hidden and the buttons row appears with step 2, or with
     * step 3 when there is only one country.
     */
    private void onContinueClick(View view) {
        if (!NetworkUtils.isConnected(this)) {
            CustomDialog errorDialog = new CustomDialog(
                    this,
                    getString(R.string.warning),
                    getString(R.string.check_internet_conection),
                    false,
                    getString(R.string.accept),
                    result -> ignoreValue(result)
            );
            errorDialog.show();
        } else {
            step1Layout.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);
            (usesStep2 ? step2Layout : step3Layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the whole provider list as JSON together with providerId; the choice comes back in
     * onActivityResult under request code 2.
     */
    private void onSelectProviderClick(View view) {
        if (providers != null && !providers.isEmpty()) {
            Intent intent = new Intent(this, SelectProviderActivity.class);
            String itemsJson = new Gson().toJson(providers);
            intent.putExtra(SelectProviderActivity.Companion.getItemsKey(), itemsJson);
            intent.putExtra(SelectProviderActivity.Companion.getPaisKey(), providerId);
            startActivityForResult(intent, 2);
        } else {
            Toast.makeText(this, R.string.login_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the same picker in the same way, from the row shown after a provider has been chosen.
     */
    private void onOtherProviderClick(View view) {
        if (providers != null && !providers.isEmpty()) {
            Intent intent = new Intent(this, SelectProviderActivity.class);
            String itemsJson = new Gson().toJson(providers);
            intent.putExtra(SelectProviderActivity.Companion.getItemsKey(), itemsJson);
            intent.putExtra(SelectProviderActivity.Companion.getPaisKey(), providerId);
            startActivityForResult(intent, 2);
        } else {
            Toast.makeText(this, R.string.login_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the manual form in place of the type choice, along with the test and back buttons that
     * work on it.
     */
    private void onManualClick(View view) {
        connTypeLayout.setVisibility(View.GONE);
        manualLayout.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        readQrButton.setVisibility(View.GONE);
        manualButton.setVisibility(View.GONE);
        testButton.setVisibility(View.VISIBLE);
    }

    /**
     * Manual mode: while the form is hidden, for example on the success layout after a test, a tap
     * opens ConnectionSecondStepActivity as a new task that clears the old one. Otherwise the
     * fields are cleaned, saved and tested. Provider mode: a tap while step 2 is shown only
     * advances to step 3 and disables the button; later taps test the fields. Empty values in
     * either mode end in the check_fields toast.
     */
    private void onConnectClick(View view) {
        if (providerId == 0) {
            if (!manualLayout.isShown()) {
                Intent intent = new Intent(this, ConnectionSecondStepActivity.class);
                intent.putExtra("permisisionRequested", permissionRequested);
                if (providerId > 0) {
                    ProviderPreferences.setConfigured(true);
                    intent = new Intent(this, SplashActivity.class);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return;
            }
            String ip = ipInput.getText().toString().replaceAll(" ", "");
            String port = portInput.getText().toString().replaceAll(" ", "");
            // The values are saved before validation, so empty fields also overwrite the stored
            // ones.
            saveCredentials(ip, port);
            Log.d(logTag, "Connecting to: " + ip + ":" + port);
            new DebugLogger().log("Connecting to : " + ip + ":" + port);
            if (!ip.equals("") && !port.equals("")) {
                if (!ip.contains("http")) {
                    ip = AlarmTypes.scheme + "://" + ip;
                }
                connect(ip, port);
                return;
            }
        } else {
            // This first tap moves from step 2 to step 3 and greys out the button until a provider
            // is picked in onActivityResult.
            if (step2Layout.isShown()) {
                step2Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.VISIBLE);
                testButton.setEnabled(false);
                testButton.setCardBackgroundColor(getColor(R.color.buttonDisabled));
                return;
            }
            String ip = ipInput.getText().toString().replaceAll(" ", "");
            String port = portInput.getText().toString().replaceAll(" ", "");
            saveCredentials(ip, port);
            Log.d(logTag, "Connecting to: " + ip + ":" + port);
            new DebugLogger().log("Connecting to : " + ip + ":" + port);
            if (!ip.equals("") && !port.equals("")) {
                if (!ip.contains("http")) {
                    ip = AlarmTypes.scheme + "://" + ip;
                }
                connect(ip, port);
                return;
            }
        }
        Toast.makeText(this, R.string.check_fields, Toast.LENGTH_LONG).show();
    }

    /**
     * Acts as a no-op sink for the dialog callbacks.
     */
    private static void ignoreValue(Object o) {
    }

    /**
     * With exactly one country, the spinner is hidden, the provider button is enabled, that
     * country's providers are fetched at once and usesStep2 is cleared. Otherwise the response's
     * own list is sorted in place by country name with case-sensitive String order, and a prompt
     * row is inserted at index 0. An empty list therefore shows only the prompt row.
     */
    private void setupCountrySpinner(CountryResponse countriesRs) {
        List<AppCountry> countries = countriesRs.getAplicacionPaises();
        if (hasSingleCountry(countries)) {
            countrySpinner.setVisibility(View.GONE);
            providerButton.setEnabled(true);
            AppCountry country = countries.get(0);
            showLoading(true);
            fetchProviders(String.valueOf(country.getIdPais()), String.valueOf(country.getIdApp()));
            usesStep2 = false;
        } else {
            Collections.sort(countries, new Comparator<AppCountry>() {
                @Override
                public int compare(AppCountry country1, AppCountry country2) {
                    // Each entry needs a country with a non-null name, because compareTo is called
                    // on the first name and given the second.
                    return country1.getPais().getNombre().compareTo(country2.getPais().getNombre());
                }
            });
            // Because the prompt is stored in the same list, spinner positions index the list
            // directly; position 1 is the first sorted country.
            countries.add(0, AppCountry.getFirstRow(getString(R.string.select_country)));
            ArrayAdapter<String> adapter = new CountryAdapter(this, R.layout.spinner_item, countries);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            countrySpinner.setAdapter(adapter);
            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    testButton.setEnabled(false);
                    if (position > 0) {
                        providerButton.setEnabled(true);
                        AppCountry country = countries.get(position);
                        showLoading(true);
                        fetchProviders(String.valueOf(country.getIdPais()), String.valueOf(country.getIdApp()));
                        testButton.setCardBackgroundColor(getColor(R.color.lockedColor));
                        testButton.setEnabled(true);
                    } else {
                        testButton.setCardBackgroundColor(getColor(R.color.buttonDisabled));
                        testButton.setEnabled(false);
                        providerButton.setEnabled(false);
                        providers = Collections.emptyList();
                        ipInput.setText("");
                        portInput.setText("");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing disposes any pending connection test, so its callbacks no longer reach this
        // activity's views.
        disposables.clear();
    }

    /**
     * Restores the stored ip and port unless the screen was launched with extras. An empty stored
     * value leaves the matching field as it is, and the early return skips only the port. Because
     * onStop saves the fields, coming back to the screen shows what was last typed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        String ip = ConnectionStorage.getIp();
        String port = ConnectionStorage.getPort();
        if (hasExtras) {
            ipInput.setText("");
            portInput.setText("");
        } else {
            if (!ip.isEmpty()) {
                ipInput.setText(ip);
            }
            if (port.isEmpty()) return;
            portInput.setText(port);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Uses the same space removal as onConnectClick before saving, so stored values never
        // contain space characters.
        String ip = ipInput.getText().toString().replaceAll(" ", "");
        String port = portInput.getText().toString().replaceAll(" ", "");
        saveCredentials(ip, port);
    }

    private void saveCredentials(String ip, String port) {
        ConnectionStorage.saveIp(ip);
        ConnectionStorage.savePort(port);
    }

    /**
     * Returns true only for exactly one country; an empty list takes the spinner path.
     */
    private boolean hasSingleCountry(List<AppCountry> countryList) {
        return countryList.size() == 1;
    }

    /**
     * Both ids are sent as strings, and the answer arrives in providersCallback.
     */
    private void fetchProviders(String countryId, String appId) {
        apiService.getProvidersByCountry(countryId, appId).enqueue(providersCallback);
    }

    /**
     * Builds a plain-text diagnostics file in the cache directory on a background thread.
     * onPostExecute then runs on the main thread and offers the file through a send chooser. Lines
     * in the file end with "\r" only.
     */
    class LogExportTask extends AsyncTask<Void, Void, File> {
        List<AlarmEntry> alarms;

        public LogExportTask(List<AlarmEntry> alarms) {
            this.alarms = alarms;
        }

        @Override
        protected File doInBackground(Void... voids) {
            try {
                Date date = Calendar.getInstance().getTime();
                // The date is written as eight digits with no separators, day first, then month,
                // then four-digit year. The US locale keeps Western digits on every device locale.
                DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy", Locale.US);
                String formattedDate;
                try {
                    formattedDate = dateFormat.format(date);
                } catch (Exception e) {
                    e.printStackTrace();
                    formattedDate = "";
                }

                String phone = RenvaTroApplication.getServerConfig().getPhone() != null ? RenvaTroApplication.getServerConfig().getPhone() : "";
                // A null phone becomes an empty string, so the file name still has the form
                // "SP-Logs-Android-_<date>.txt".
                File logFile = new File(getCacheDir(), "SP-Logs-Android-" + phone + "_" + formattedDate + ".txt");
                FileOutputStream fos = new FileOutputStream(logFile);

                // Each description falls back to "NO DATA" when it is null or empty.
                String fireCodeAlarm = RenvaTroApplication.getReaderConfig().getBtnFire() != null && !RenvaTroApplication.getReaderConfig().getBtnFire().equals("") ? RenvaTroApplication.getReaderConfig().getBtnFire() : "NO DATA";
                String assistanceCodeAlarm = RenvaTroApplication.getReaderConfig().getBtnAssistance() != null && !RenvaTroApplication.getReaderConfig().getBtnAssistance().equals("") ? RenvaTroApplication.getReaderConfig().getBtnAssistance() : "NO DATA";
                // Joins ip, port, name, phone and device id with "|", then hashes the bytes with
                // HashUtils, so this line holds a hash of the five values rather than the values
                // themselves.
                String additionalData = xf.HashUtils.hash((RenvaTroApplication.getServerConfig().getIp() + "|" + RenvaTroApplication.getServerConfig().getPort() + "|" + RenvaTroApplication.getServerConfig().getName() + "|" + RenvaTroApplication.getServerConfig().getPhone() + "|" + AppUtils.getDeviceId(ConnectionFirstStepActivity.this)).getBytes());

                fos.write(("Login Data\r").getBytes());
                String trackingEnabled = "";
                // Tracking states 0, 1 and 2 map to the three labels; any other value leaves the
                // label empty.
                if (TrackingPrefs.getTrackingState() == 0) trackingEnabled = "NOT AVAILABLE";
                else if (TrackingPrefs.getTrackingState() == 1) trackingEnabled = "DISABLED";
                else if (TrackingPrefs.getTrackingState() == 2) trackingEnabled = "ENABLED";
                fos.write(("IP Login: " + RenvaTroApplication.getServerConfig().getIp() + "\r" +
                        "Port Login: " + RenvaTroApplication.getServerConfig().getPort() + "\r" +
                        "Name: " + RenvaTroApplication.getServerConfig().getName() + "\r" +
                        "Phone Number: " + RenvaTroApplication.getServerConfig().getPhone() + "\r" +
                        "IpReader Email: " + RenvaTroApplication.getReaderConfig().getEmail() + "\r" +
                        "Alarm Call Number: " + RenvaTroApplication.getReaderConfig().getCallPhone() + "\r" +
                        "Sos Alarm Code: " + RenvaTroApplication.getReaderConfig().getSosAlarmCode() + "\r" +
                        "Sos Cancel Alarm Code: " + RenvaTroApplication.getReaderConfig().getSosCancelAlarmCode() + "\r" +
                        "Assistance Alarm Code: " + RenvaTroApplication.getReaderConfig().getAssistanceAlarmCode() + "\r" +
                        "Assistance Cancel Alarm Code: " + RenvaTroApplication.getReaderConfig().getAssistanceCancelAlarmCode() + "\r" +
                        "Fire Alarm Code: " + RenvaTroApplication.getReaderConfig().getFireAlarmCode() + "\r" +
                        "Fire Cancel Alarm Code: " + RenvaTroApplication.getReaderConfig().getFireCancelAlarmCode() + "\r" +
                        "Test Alarm Code: " + RenvaTroApplication.getReaderConfig().getTestAlarmCode() + "\r" +
                        "Fire Alarm Descripcion: " + fireCodeAlarm + "\r" +
                        "Assistance Alarm Descripcion: " + assistanceCodeAlarm + "\r" +
                        "Delayed ON MY WAY timer start: " + RenvaTroApplication.getReaderConfig().getSosDelayedTimerStartCode() + "\r" +
                        "Delayed ON MY WAY timer cancel: " + RenvaTroApplication.getReaderConfig().getSosDelayedTimerCancelCode() + "\r" +
                        "Delayed ON MY WAY fire now: " + RenvaTroApplication.getReaderConfig().getSosDelayedNowCode() + "\r" +
                        "Delayed ON MY WAY set min: " + RenvaTroApplication.getReaderConfig().getSosDelayedMinCode() + "\r" +
                        "\r" +

                        "TRACKER INFO: \r" +
                        "Tracking Enabled: " + trackingEnabled + "\r" +
                        "Tracking Distance: " + TrackingPrefs.getTrackingDistance() + "m\r" +
                        "Tracking Time: " + TrackingPrefs.getTrackingInterval() + "'\r" +
                        "\r" +
                        "Push Token: " + RenvaTroApplication.getConfig().getPushToken() + "\r" +
                        "\r" +
                        "Additional: " + additionalData +
                        "\r\r"
                ).getBytes());

                DisplayMetrics displayMetrics = new DisplayMetrics();
                // Display metrics supply only the dpi figure; width and height come straight from
                // the default display.
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                fos.write(("Device Model: " + android.os.Build.MODEL + "\r" +
                        "System version: " + System.getProperty("os.version") + "\r" +
                        "Screen resolution: " + getWindowManager().getDefaultDisplay().getWidth() + ", " + getWindowManager().getDefaultDisplay().getHeight() +
                        "(" + displayMetrics.densityDpi + "dpi)\r\r").getBytes());

                PackageManager pm = getPackageManager();
                String packageVersion = pm.getPackageInfo(getPackageName(), 0).versionName;

                fos.write(("Application Version: " + packageVersion + "\r\r").getBytes());

                fos.write(("Alarms Data\r").getBytes());

                // Writes one line per alarm: day, hour, action (or the name when the action is
                // empty), code, ack and JSON. An empty list writes only the header.
                for (int i = 0; i < alarms.size(); i++) {
                    String action = alarms.get(i).getAction().equals("") ? alarms.get(i).getName() : alarms.get(i).getAction();
                    fos.write((alarms.get(i).getDay() + " " + alarms.get(i).getHour() + " " + action + " " + alarms.get(i).getCode() + " " + alarms.get(i).getAck() + " " + alarms.get(i).getJson() + "\r").getBytes());
                }
                return logFile;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);
            showLoading(false);
            Uri uri;
            if (result != null) {
                // The file is exposed through a FileProvider content URI with a fixed authority,
                // then sent as text/plain to the reader-config email address through a chooser.
                uri = FileProvider.getUriForFile(getApplicationContext(), "com.renvatro.android.AlertaDelta2.provider", result);
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{RenvaTroApplication.getReaderConfig().getEmail()});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Log SmartPanics");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                emailIntent.setType("text/plain");
                startActivity(Intent.createChooser(emailIntent, "SmartPanics Logs"));
            }
        }
    }

    /**
     * Shared by the callbacks, the log flow and connect. Each show must be matched by a hide on
     * every outcome, or the overlay stays up.
     */
    public void showLoading(boolean show) {
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A successful test stores the ip, including any added scheme, and the port in the connection
     * preferences after the session and API services are reset. Manual mode then waits on the
     * success layout for another tap. Provider mode marks the provider as configured and goes to
     * the splash screen. In manual mode an error hides the form and the test button, and the back
     * button brings both back; provider mode shows the error in a toast.
     */
    public void connect(String ip, String port) {
        showLoading(true);
        // Both callbacks first hide the loading view that connect showed, so success and failure
        // both leave the overlay closed.
        DisposableSingleObserver<String> callback = new DisposableSingleObserver<String>() {
            @Override
            public void onSuccess(String serverResponse) {
                showLoading(false);
                // The session and services are reset before the new ip and port are stored in the
                // server config.
                SessionReset.clearSession();
                ApiServiceFactory.resetServices();
                RenvaTroApplication.getServerConfig().setIp(ip);
                RenvaTroApplication.getServerConfig().setPort(port);
                if (providerId == 0) {
                    manualLayout.setVisibility(View.GONE);
                    successLayout.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.GONE);
                } else {
                    Intent intent = new Intent(ConnectionFirstStepActivity.this, ConnectionSecondStepActivity.class);
                    intent.putExtra("permisisionRequested", permissionRequested);
                    if (providerId > 0) {
                        ProviderPreferences.setConfigured(true);
                        intent = new Intent(ConnectionFirstStepActivity.this, SplashActivity.class);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onError(Throwable t) {
                showLoading(false);
                if (providerId == 0) {
                    manualLayout.setVisibility(View.GONE);
                    testButton.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(ConnectionFirstStepActivity.this, R.string.login_error, Toast.LENGTH_SHORT).show();
                }
            }
        };
        ConnectionTester.testConnection(ip + ":" + port, callback);
        // Registering the observer lets onDestroy dispose a test that has not finished yet.
        disposables.add(callback);
    }
}
