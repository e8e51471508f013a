/*
 * Runs the launch screen: it starts the configured Bluetooth button service and location updates,
 * then plays a one-shot GIF whose end starts a chain of routing steps, most of which open one next
 * screen and finish this activity. continueStartup records device details in the shared config and
 * then chooses between language setup and connection handling. Connection handling fills the
 * server address, name and phone from a launch URI code, built-in defaults or a language-chosen
 * server, or asks the server through a login request. The login reply then leads to a landing
 * page, a connection step, terms, or an optional security prompt before home or the alarm map.
 * Extras read in onCreate and the isFlowAfterUpdate flag are the state that these later steps
 * read. Two other paths also lead back into continueStartup: a permission request with request
 * code 1 and an activity result with request code 1000.
 */
package com.renvatro.android.smartpanicsNG.features.flowinit;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.TimerAlarm;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity;
import com.renvatro.android.smartpanicsNG.features.btbutton.ValrtService;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.Flic2ButtonService;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.FlicButtonService;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.GarnetButtonService;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.KbeaconButtonService;
import com.renvatro.android.smartpanicsNG.features.connection.ConnectionChooseQRLandingActivity;
import com.renvatro.android.smartpanicsNG.features.connection.ConnectionFirstStepShowDataActivity;
import com.renvatro.android.smartpanicsNG.features.connection.ConnectionSecondStepActivity;
import com.renvatro.android.smartpanicsNG.features.connection.connectionfirststep.ConnectionFirstStepActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.settings.ConfigLanguageActivity;
import com.renvatro.android.smartpanicsNG.features.settings.SeguridadFragment;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;

import app.login.model.LoginResponse;

import location.LocationProvider;

import setup.LanguageSetup;
import ff.ApiServiceFactory;

import com.bumptech.glide.load.engine.GlideException;

import logging.DebugLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import session.Session;

import com.google.android.gms.tasks.OnSuccessListener;

import state.AppState;

import base.BaseActivity;

import com.bumptech.glide.request.target.Target;

import xf.AlarmTypes;
import utils.AppUtils;
import utils.ConfirmHelper;
import util.QueryBuilder;

import usecase.LoginClient;
import app.executor.JobExecutor;
import app.ui.UiThread;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.google.firebase.iid.InstanceIdResult;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import request.LoginBody;
import helpers.ActivityHelper;
import alarms.AlarmIds;
import yb.ServiceAction;

public class SplashActivity extends BaseActivity {
    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Alarm value taken from the alarm_to_send extra by readExtras. It stays null when the extra
     * is absent, and openHome forwards it to HomeActivity only when it is non-null.
     */
    private String alarmReceived;
    /**
     * Copied from the no_countdown extra when that key is present, otherwise false. It is
     * forwarded to HomeActivity and, together with the alarm start count, can let
     * continueAfterSecurityCheck skip the confirm prompt.
     */
    private boolean noCountdown = false;
    /**
     * Starts false and is set true in onCreate, before the animation callback can reach
     * continueStartup. readConnectionDataAndContinue uses it to choose its branch, and a failed
     * login request uses it to choose the second connection step over the first.
     */
    private boolean isFlowAfterUpdate = false;

    /**
     * Holds the login observer created in requestServerData, so the request can be disposed
     * together with any others added.
     */
    private CompositeDisposable subscriptionHolder = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        Log.d(TAG, "onCreate");

        /**
         * Log trace
         */
        DebugLogger logger = new DebugLogger();
        logger.log("Application startup");

        ActivityHelper.lockPortrait(this);

        TextView tvAppVersion = findViewById(R.id.tvAppVersion);
        // This label uses a fixed version string, separate from the package versionName that
        // continueStartup stores in the config.
        tvAppVersion.setText(
                getString(R.string.app_name)
                        + " V24.08.09");

        // Start the service of the configured bluetooth button
        if(Session.isButtonActive()){
            // The button type from the stored login response selects the service. FLIC starts both
            // Flic service classes. A type matching none of the four cases starts nothing.
            if(RenvaTroApplication.getLoginResponse().getConfig().getButtonType() == AlarmTypes.FLIC){
                // From Android 8 (API 26), a service started while the app may be in the
                // background must use startForegroundService and then call startForeground
                // promptly. Earlier versions use plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getApplicationContext(), FlicButtonService.class));
                    startForegroundService(new Intent(getApplicationContext(), Flic2ButtonService.class));
                }else{
                    startService(new Intent(getApplicationContext(), FlicButtonService.class));
                    startService(new Intent(getApplicationContext(), Flic2ButtonService.class));
                }
            }else if(RenvaTroApplication.getLoginResponse().getConfig().getButtonType() == AlarmTypes.VALRT){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getApplicationContext(), ValrtService.class));
                }else{
                    startService(new Intent(getApplicationContext(), ValrtService.class));
                }
            }else if(RenvaTroApplication.getLoginResponse().getConfig().getButtonType() == AlarmTypes.GARNET){
                // Garnet and Kbeacon use plain startService on every API level, with the
                // START_SCAN enum name as the intent action.
                Intent garnetIntent = new Intent(this, GarnetButtonService.class);
                garnetIntent.setAction(ServiceAction.START_SCAN.name());
                startService(garnetIntent);
            }
            else if(RenvaTroApplication.getLoginResponse().getConfig().getButtonType() == AlarmTypes.KBEACON){
                Intent intent = new Intent(this, KbeaconButtonService.class);
                intent.setAction(ServiceAction.START_SCAN.name());
                startService(intent);
            }
        }

        LocationProvider.start();

        // Extras are read here, before any startup step runs, because continueAfterSecurityCheck
        // and openHome read the fields this sets.
        readExtras();

        // Obtener datos nuevos cuando inicia la aplicacion
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                // The listener is bound to this activity, so it is removed if the activity stops
                // first. The token only updates the config and never gates navigation.
                String newToken = instanceIdResult.getToken();

                Log.i("newToken", "Token received");

                RenvaTroApplication.getConfig().setPushToken(newToken);
            }
        });

        // The same value also goes to the shared config. This activity's own branches read the
        // field copy.
        isFlowAfterUpdate = true;
        RenvaTroApplication.getConfig().setFlowAfterUpdate(isFlowAfterUpdate);

        RenvaTroApplication.getConfig().setStartDelay(500);

        ImageView splashLogo = findViewById(R.id.ivSplash);

        splashLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int paddingDp = 50;
        float density = getResources().getDisplayMetrics().density;
        // Converts 50 dp to pixels, rounding to the nearest value. At density 2.0 this gives
        // 100.5, cast to 100 px; at density 1.5 it gives 75.5, cast to 75 px.
        int paddingPixel = (int) (paddingDp * density + 0.5f);
        splashLogo.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);

        // Play the splash animation once and continue when it ends
        Glide.with(this)
                .asGif()
                .load(R.drawable.sg_v3_256)
                .listener(new RequestListener<GifDrawable>() {

                    @Override
                    public boolean onLoadFailed(GlideException exception, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        // Returning false lets Glide pass the failure on to the target as usual.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target,
                                     DataSource dataSource, boolean isFirstResource) {
                        // A loop count of 1 makes the GIF stop after one play, so onAnimationEnd
                        // fires. That callback is the only path in onCreate that moves on to
                        // continueStartup.
                        resource.setLoopCount(1);
                        resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                            @Override
                            public void onAnimationEnd(Drawable drawable) {
                                continueStartup();
                            }
                        });
                        // Returning false lets Glide still set the drawable on splashLogo and
                        // start it.
                        return false;
                    }

                })
                .into(splashLogo);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Builds the list of runtime permissions and keeps only those not yet granted. It then
     * requests them with request code 1 or, when all are granted, continues startup after 2000 ms.
     * In this class it is reached through checkPermissionsDelayed.
     */
    protected void checkPermissions() {

        ArrayList<String> permissions = new ArrayList<>();

        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.READ_CONTACTS);
        permissions.add(Manifest.permission.WRITE_CONTACTS);
        permissions.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
        permissions.add(Manifest.permission.CALL_PHONE);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33), so it is added
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        ArrayList<String> permissionsToRequest = new ArrayList<>();

        for (String permission : permissions) {
            int result = androidx.core.content.ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        // Requesting sets permissionsRequested. That flag makes onRequestPermissionsResult also
        // schedule continueStartup.
        if (permissionsToRequest.size() > 0) {
            requestMissingPermissions(permissionsToRequest);
            permissionsRequested = true;
        } else {
            /**
             * Esperar 2000 ms y continuar
             */
            continueAfterDelay(2000);
        }
    }

    protected void requestMissingPermissions(ArrayList<String> permissionsNeed) {

        // Request code 1 must match the case handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
                permissionsNeed.toArray(new String[permissionsNeed.size()]), 1);
    }

    /**
     * Handles only request code 1000. On RESULT_OK it copies alarm, PIN and timer settings when
     * ALARM_SOS_TIME is present, saves IP and PORT in the server config, and opens
     * ConnectionFirstStepShowDataActivity with the split address. Any other result code, or any
     * exception in that block, falls through to continueStartup.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "requestCode = " + requestCode + " / resultCode = " + resultCode);

        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Bundle.getString returns null for a missing key, so a null data intent or a
                    // missing PIN or IP throws inside the try. The empty catch then drops through
                    // to continueStartup.
                    if (data.getExtras() != null && data.getExtras().containsKey("ALARM_SOS_TIME")) {

                        RenvaTroApplication.getInstance().saveConfiguration(data.getExtras().getString("PIN"), data.getExtras().getInt("ALARM_SOS_TIME"), data.getExtras().getInt("ALARM_SOS_HIDE"), data.getExtras().getInt("ALARM_SOS_SOUND"), 0, 0);

                        RenvaTroApplication.getInstance().saveTimerAlarm(new TimerAlarm(data.getExtras().getInt("ALARM_SOS_DELAY_TIME"), data.getExtras().getString("ALARM_SOS_RINGTONE"), data.getExtras().getInt("ALARM_SOS_DELAY_HIDE")));

                        // A non-empty PIN also sets the security counters to 0, 1, 1, 1. An empty
                        // PIN leaves them as they were.
                        if (!data.getExtras().getString("PIN").equals("")) {
                            RenvaTroApplication.getInstance().saveSecurityCounters(0, 1, 1, 1);
                        }
                    }

                    Intent intentShowData = new Intent(this, ConnectionFirstStepShowDataActivity.class);

                    // The whole IP string, scheme included, is saved before splitting. Only the
                    // extras for the next screen receive the split parts.
                    RenvaTroApplication.getServerConfig().setIp(data.getExtras().getString("IP"));
                    RenvaTroApplication.getServerConfig().setPort(data.getExtras().getString("PORT"));

                    if (data.getExtras().getString("IP").contains("://")) {
                        String[] addressParts = data.getExtras().getString("IP").split("://");

                        intentShowData.putExtra("protocol", addressParts[0]);
                        intentShowData.putExtra("ip", addressParts[1]);
                    } else {
                        intentShowData.putExtra("ip", data.getExtras().getString("IP"));
                    }

                    intentShowData.putExtra("port", data.getExtras().getString("PORT"));
                    intentShowData.putExtra("name", data.getExtras().getString("NAME"));
                    intentShowData.putExtra("phone", data.getExtras().getString("PHONE"));

                    startActivity(intentShowData);

                    finish();

                    // The return skips the continueStartup call below, so this result opens only
                    // one next screen.
                    return;

                } catch (Exception e) {
                }
            }

            continueStartup();
        }
    }

    /**
     * Reached from the animation end, a delayed runnable or onActivityResult. It stores the app
     * version, screen size, density and device id in the shared config, then chooses between
     * language setup and connection handling.
     */
    void continueStartup() {

        PackageInfo info;

        try {
            // A NameNotFoundException only prints the trace. The app version stays unset and
            // startup continues.
            info = getPackageManager().getPackageInfo(getPackageName(), 0);

            RenvaTroApplication.getConfig().setAppVersion(info.versionName);

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        // getRectSize fills the config's own Rect in place rather than returning a new one.
        getWindowManager().getDefaultDisplay()
                .getRectSize(RenvaTroApplication.getConfig().getScreenRect());
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RenvaTroApplication.getConfig().setDensityDpi(metrics.densityDpi);

        RenvaTroApplication.getConfig().setImei(AppUtils.getDeviceId(this));

        // Starts empty, so the equals check below cannot throw when no from extra exists.
        String from_where_config_language = "";

        if (getIntent().hasExtra("from")) {
            from_where_config_language = getIntent().getStringExtra("from");
        }

        // Either a configured language or the language-screen marker in the from extra moves on to
        // connection handling. Otherwise language setup opens and this activity finishes.
        if (AppState.isLanguageConfigured() || from_where_config_language.equals("com.renvatro.android.smartpanicsNG.FROM_IDIOMA_ACTIVITY")) {

            readConnectionDataAndContinue();
        } else {
            /** Inicializar y solicitar configuracion
             *
             * */
            openLanguageConfig();
        }
    }

    /**
     * Reads connection data from a launch URI whose code query parameter is turned into a key map
     * by QueryBuilder.parseCode. Without a URI, all five values stay empty strings.
     */
    private void readConnectionDataAndContinue() {

        Uri data = getIntent().getData();

        String protocol = "";
        String ip = "";
        String port = "";
        String name = "";
        String phone = "";

        if (data != null) {
            HashMap<String, String> map = QueryBuilder.parseCode(
                    data.getQueryParameter("code"));

            // HashMap.get returns null for any key the code lacks, so these values can become null
            // despite the empty defaults.
            protocol = map.get("protocol");
            ip = map.get("ip");
            port = map.get("port");
            name = map.get("name");
            phone = map.get("phone");
        }

        // isFlowAfterUpdate chooses the branch: server setup by app type and stored contact data,
        // or applying the protocol, ip and port from the code.
        if (isFlowAfterUpdate) {
            configureServerAndContinue(name, phone);
        } else {
            applyConnectionData(protocol, ip, port, name, phone);
        }
    }

    /**
     * @param protocol String obtenido o de 1er paso de configuración o de QR
     * @param ip       String obtenido o de 1er paso de configuración o de QR
     * @param port     String obtenido o de 1er paso de configuración o de QR
     * @param name     String obtenido o de 1er paso de configuración o de QR
     * @param phone    String obtenido o de 1er paso de configuración o de QR
     */
    private void applyConnectionData(String protocol,
                    String ip,
                    String port,
                    String name,
                    String phone) {

        // Switching servers needs all three of protocol, port and ip. The NAK broadcast is sent,
        // stored connection data is cleared, and the new address is saved before the confirmation
        // screen opens. Otherwise the stored IP decides: none opens the first connection step, and
        // any other value goes to terms or the security check.
        if (!protocol.isEmpty() && !port.isEmpty() && !ip.isEmpty()) {
            //App finalizará sesión.
            sendBroadcast(new Intent("com.renvatro.android.AlertaDelta2.NAK_BROADCAST"));

            RenvaTroApplication.getInstance().clearAllConnectionData();


            RenvaTroApplication.getServerConfig().setIp(protocol + "//" + ip);

            RenvaTroApplication.getServerConfig().setPort(port);

            openConnectionShowData(protocol, ip, port, name, phone);
        } else {
            if (RenvaTroApplication.getServerConfig().getIp() == null) {
                openConnectionFirstStep();
            } else {
                if (AppState.mustShowTerms()) {
                    openTerms();
                } else {
                    continueAfterSecurityCheck();
                }
            }
        }

    }

    /**
     * @param name  String obtenido o de 1er paso de configuración o de QR
     * @param phone String obtenido o de 1er paso de configuración o de QR
     */

    private void configureServerAndContinue(String name, String phone) {

        // The provider id comes from a string resource. Integer.parseInt throws
        // NumberFormatException if that string is not a whole number.
        int appType = Integer.parseInt(getString(R.string.id_provider));

        // Trial builds choose the server from the stored language. Other builds with appType 0 or
        // less get the default host on port 443. Builds with a positive appType keep whatever IP
        // is already stored.
        if (QueryBuilder.isTrialApp()) {
            configureServerByLanguage();
        } else {
            if (appType <= 0) {

                RenvaTroApplication.getServerConfig().setPort("443");

                RenvaTroApplication.getServerConfig().setIp("https://monitoreo.provider.example");

            }
        }

        // Name and phone from the code are stored. The method does not return here; it falls
        // through to requestServerData at the end.
        if (!name.isEmpty() && !phone.isEmpty()) {
            RenvaTroApplication.getServerConfig().setName(name);

            RenvaTroApplication.getServerConfig().setPhone(phone);

        } else {

            // When stored contact data is missing, a positive appType with no stored IP opens the
            // first connection step; otherwise the server is asked. Example: appType 3, no IP,
            // name null gives the first step. appType 0 outside trial builds had its IP set just
            // above, so it goes to requestServerData.
            if (RenvaTroApplication.getServerConfig() == null || RenvaTroApplication.getServerConfig().getName() == null || RenvaTroApplication.getServerConfig().getPhone() == null) {

                if (appType > 0 && (RenvaTroApplication.getServerConfig().getIp() == null)) {

                    openConnectionFirstStep();

                } else {

                    requestServerData();

                }

                return;

            }

            // Both stored values present and non-empty skips the request. If either is an empty
            // string, the request at the end runs.
            if (!RenvaTroApplication.getServerConfig().getName().isEmpty() && !RenvaTroApplication.getServerConfig().getPhone().isEmpty()) {

                openTermsOrContinue();

                return;

            }
        }

        requestServerData();
    }

    /**
     * The same terms-or-security step that applyConnectionData and the login reply use.
     */
    private void openTermsOrContinue() {

        if (AppState.mustShowTerms()) {
            openTerms();
        } else {
            continueAfterSecurityCheck();
        }

    }

    private void configureServerByLanguage() {

        /**
         * Configurar el servidor a usar de acuerdo al idioma
         */
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
        // Chooses the trial server from a stored three-letter language code, defaulting to "eng".
        // Coming back from the language screen first overwrites that stored code with the device
        // locale's ISO 639-2 code.
        String language = "eng";
        String fromWhereFromLanguageActivity = "";
        if (getIntent().hasExtra("from")) {
            fromWhereFromLanguageActivity = getIntent().getStringExtra("from");
        }
        if (fromWhereFromLanguageActivity != null) {
            if (!fromWhereFromLanguageActivity.isEmpty() && fromWhereFromLanguageActivity.equals("com.renvatro.android.smartpanicsNG.FROM_IDIOMA_ACTIVITY")) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("languageForServerTrySmartPanic", Locale.getDefault().getISO3Language());
                edit.apply();
            }
        }
        if (prefs != null) {
            String preferenceLanguage = prefs.getString("languageForServerTrySmartPanic", "eng");

            if (preferenceLanguage != null) {
                language = preferenceLanguage;
            }
        }

        // Only "spa" and "por" have their own servers. Any other code, for example "fra", takes
        // the default branch with port 8080.
        switch (language) {
            case "spa":
                RenvaTroApplication.getServerConfig().setPort("8085");
                RenvaTroApplication.getServerConfig().setIp("http://desktop.server.example");
                break;
            case "por":
                RenvaTroApplication.getServerConfig().setPort("444");
                RenvaTroApplication.getServerConfig().setIp("https://por.server.example");
                break;
            case "eng":
            default:
                RenvaTroApplication.getServerConfig().setPort("8080");
                RenvaTroApplication.getServerConfig().setIp("http://eng.server.example");
                break;
        }

        // Both resets run after the switch has stored the new address, so anything they rebuild is
        // built after the server choice.
        LanguageSetup.reset();
        ApiServiceFactory.resetServices();
    }

    /**
     * Sends a login request built from an empty LoginBody and routes to the next screen from the
     * reply. The observer is added to subscriptionHolder before enqueue.
     */
    private void requestServerData() {

        /**
         * Obtener datos en 2do plano servidor de String autenticacion
         * */

        DisposableObserver<LoginResponse> obtenerDatosServidor = new DisposableObserver<LoginResponse>() {

            // Nothing is needed here, because navigation happens in onNext or onError.
            @Override
            public void onComplete() {

            }

            // Any request failure opens a connection step: the second one when isFlowAfterUpdate
            // is true, the first one otherwise.
            @Override
            public void onError(Throwable e) {

                if (SplashActivity.this.isFlowAfterUpdate) {
                    openConnectionSecondStep();
                } else {
                    openConnectionFirstStep();
                }
            }

            @Override
            public void onNext(LoginResponse response) {

                // The reply is stored before any check, so the reader config holds it even when
                // the flow goes on to landing or a connection step.
                RenvaTroApplication.getReaderConfig().setLoginResponse(response);

                // Without a smartPanic block, only a LANDING status with a non-empty landing URL
                // opens the landing screen. A missing status or config, or any other status, opens
                // the second connection step.
                if (response.getSmartPanic() == null) {

                    if (response.getStatus() == null || response.getConfig() == null) {
                        openConnectionSecondStep();
                        return;
                    }

                    String status = response.getStatus();
                    String landing = response.getConfig().getLandingUrl();

                    if (!status.equals("LANDING") || landing.isEmpty()) {
                        openConnectionSecondStep();
                        return;
                    }

                    openLanding(landing);

                } else {
                    // A smartPanic with an empty name or phone sends the user to the second step,
                    // and the response is not saved through setLoginResponse.
                    if (response.getSmartPanic().getName().isEmpty() || response.getSmartPanic().getPhone().isEmpty()) {

                        openConnectionSecondStep();

                        return;

                    }

                    // The second argument is true only while the app is not yet marked configured.
                    RenvaTroApplication.getInstance().setLoginResponse(response, !AppState.isConfigured());

                    if (AppState.mustShowTerms()) {
                        openTerms();
                    } else {
                        continueAfterSecurityCheck();
                    }
                }
            }
        };

        subscriptionHolder.add(obtenerDatosServidor);

        LoginClient loginClient = new LoginClient(JobExecutor.getInstance(), UiThread.getInstance());
        LoginBody loginBody = new LoginBody();

        Log.d(TAG, "login body2:\n" + loginBody.toString());

        loginClient.setBody(loginBody);

        loginClient.enqueue(obtenerDatosServidor);
    }

    /**
     * Each of these open helpers starts the next screen and then finishes this activity, so the
     * splash does not remain on the back stack.
     */
    private void openLanding(String landing) {
        Intent intent = new Intent(this, ConnectionChooseQRLandingActivity.class);

        intent.putExtra("landingUrl", landing);

        startActivity(intent);

        finish();
    }

    private void openConnectionSecondStep() {
        Intent intent = new Intent(this, ConnectionSecondStepActivity.class);

        // If the task already holds a ConnectionSecondStepActivity, the activities above it are
        // cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);

        finish();
    }

    private void openConnectionFirstStep() {
        Intent intent = new Intent(this, ConnectionFirstStepActivity.class);

        startActivity(intent);

        finish();
    }

    private void openConnectionShowData(String protocol,
                    String ip,
                    String port,
                    String name,
                    String phone) {

        Intent intent = new Intent(this,
                ConnectionFirstStepShowDataActivity.class);

        intent.putExtra("protocol", protocol);
        intent.putExtra("ip", ip);
        intent.putExtra("port", port);
        intent.putExtra("name", name);
        intent.putExtra("phone", phone);

        startActivity(intent);

        finish();
    }

    private void openTerms() {
        Intent intent = new Intent(this, TermsActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("config", true);

        startActivity(intent);

        finish();
    }

    /**
     * && binds tighter than ||, so the first test is noCountdown together with an alarm start
     * count other than 1. The prompt shows only when the PIN setting equals "true", app starts
     * equal 1, the device is secured, and that first test is false. Example: all of those hold,
     * but noCountdown is true and alarm starts is 2, so home opens directly.
     */
    private void continueAfterSecurityCheck() {

        // Ask for the security check first when it is enabled
        if (noCountdown && RenvaTroApplication.getInstance().getAlarmStarts() != 1
                || RenvaTroApplication.getConfig().getPin() == null
                || !RenvaTroApplication.getConfig().getPin().equals("true")
                || RenvaTroApplication.getInstance().getAppStarts() != 1
                || !SeguridadFragment.DeviceSecurityChecker.isDeviceSecured(this)) {
            openHome();
        } else {
            // Cancel only finishes the splash and opens no other screen. Confirm opens home.
            ConfirmHelper.show(this, new ConfirmHelper.ConfirmListener() {
                @Override
                public void onCancel() {
                    finish();
                }

                @Override
                public void onConfirm() {
                    openHome();
                }
            });
        }
    }

    private void openHome() {
        Intent intent;
        // While AlarmBackgroundService runs, MapAlarmsActivity opens for the active alarm id, with
        // alarm and cancel codes from HomeActivity. Only the START_CHAT action is passed on in
        // this branch.
        if (RenvaTroApplication.getInstance().isServiceRunning(AlarmBackgroundService.class)) {
            String alarm = AlarmIds.getActiveAlarm();

            intent = new Intent(this, MapAlarmsActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("code", HomeActivity.getAlarmCode(alarm));
            intent.putExtra("cancelCode", HomeActivity.getCancelCode(alarm));
            intent.putExtra("alarm", alarm);

            if (getIntent().getExtras() != null &&
                    getIntent().getExtras().getString("action", "").equals("START_CHAT")) {
                intent.putExtra("push_action", "START_CHAT");
            }
        } else {
            // Only the home branch marks the app configured. The map branch leaves the flag as it
            // was.
            AppState.setConfigured(true);

            boolean launchedByFromButtonIdentifier =
                    getIntent().getBooleanExtra("EXTRA_FROM_BUTTON", false);

            intent = new Intent(this, HomeActivity.class);

            // NEW_TASK together with CLEAR_TASK removes all earlier activities in the task, so
            // HomeActivity becomes its root.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            if (alarmReceived != null) {
                intent.putExtra("alarm_to_send", alarmReceived);
            }

            intent.putExtra("no_countdown", noCountdown);

            intent.putExtra("EXTRA_FROM_BUTTON", launchedByFromButtonIdentifier);

            /**
             * CASE: When the user has redirect back
             * because of an inbox notification or survey notification
             */
            if (getIntent().getExtras() != null) {

                // Only four push actions are forwarded. Any other action, or none, adds no
                // push_action extra.
                String action = getIntent().getExtras().getString("action", "");

                if (action.equals("INBOX_MESSAGE")) {

                    intent.putExtra("push_action", "INBOX_MESSAGE");

                } else if (action.equals("SURVEY")) {

                    intent.putExtra("push_action", "SURVEY");

                } else if (action.equals("EVENT_IM_HERE")) {

                    intent.putExtra("push_action", "EVENT_IM_HERE");
                } else if (action.equals("START_CHAT")) {

                    intent.putExtra("push_action", "START_CHAT");

                }
            }
        }

        startActivity(intent);

        finish();
    }

    /**
     * alarm_to_send is kept only when non-null, and no_countdown only when its key exists;
     * otherwise the field defaults stay.
     */
    private void readExtras() {

        Bundle extra = getIntent().getExtras();

        if (extra != null) {

            if (extra.getString("alarm_to_send") != null) {
                alarmReceived = extra.getString("alarm_to_send");
            }

            if (extra.containsKey("no_countdown")) {
                noCountdown = extra.getBoolean("no_countdown");
            }
        }
    }

    private void openLanguageConfig() {

        Intent i = new Intent(this, ConfigLanguageActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("CALLED_FROM_FLOW_CONFIG", true);

        // The launch URI is forwarded, so the code it carries is still available to the next
        // screen after this activity finishes.
        if (getIntent().getData() != null) {
            i.setData(getIntent().getData());
        }

        startActivity(i);
        finish();
    }

    /**
     * new Handler() binds to the calling thread's Looper; when called from
     * onRequestPermissionsResult, the runnable runs on the main thread. The re-run of
     * checkPermissions requests again any permission still not granted.
     */
    public void checkPermissionsDelayed() {
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        // Esperar 250 ms y continuar
                        checkPermissions();

                    }
                }, 250);
    }

    /**
     * Called with 2000 ms when every permission is already granted and with 250 ms after a
     * permission result. Both paths end in continueStartup.
     */
    public void continueAfterDelay(long ms) {
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        continueStartup();

                    }
                }, ms);
    }

    // Set when the permissions were requested from the user
    private boolean permissionsRequested = false;

    /**
     * Only request code 1 is handled. Each result is logged with the timestamp split into its
     * first 8 characters and the next 6, so getTimestamp must return at least 14 characters or
     * substring throws. An empty grantResults array, as on an interrupted request, logs every
     * permission as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                String timestamp = AppUtils.getTimestamp();

                if (grantResults.length > 0) {

                    for (int i = 0; i < permissions.length; i++) {

                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                            new DebugLogger().logEvent("Permission granted by user: " + permissions[i], timestamp.substring(0, 8), timestamp.substring(8, 14), "", "", "");

                        } else {

                            new DebugLogger().logEvent("Permission denied by user: " + permissions[i], timestamp.substring(0, 8), timestamp.substring(8, 14), "", "", "");

                        }

                    }

                } else {

                    for (int i = 0; i < permissions.length; i++) {

                        new DebugLogger().logEvent("Permission denied by user: " + permissions[i], timestamp.substring(0, 8), timestamp.substring(8, 14), "", "", "");

                    }
                }

                // permissionsRequested only ever changes from false to true. Once a request has
                // been made, every later result here schedules continueStartup after 250 ms, in
                // addition to the re-check.
                checkPermissionsDelayed();

                if (permissionsRequested) {
                    // Esperar 250 ms y continuar

                    continueAfterDelay(250);
                }
            }
            break;
        }

    }

}
