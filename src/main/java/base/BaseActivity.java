package base;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.application.ServerSettings;

import java.util.ArrayList;
import java.util.Locale;

import app.packet.SmsQueue;
import locale.LocalePrefs;

/**
 * Base of the app's screens: the progress dialog, the permissions the app asks for, the toolbar
 * and the end of the session. The session ends with the NAK broadcast (no account on the
 * server, a new server, a logout): every open screen closes then. While a screen lives, it sends
 * the SMS that the packet queues put in the SMS queue when the server can't be reached. Each
 * screen shows the stored language, and is made again when another is chosen while it is open.
 */
public class BaseActivity extends AppCompatActivity {

    public static final String NAK_BROADCAST = "com.renvatro.android.AlertaDelta2.NAK_BROADCAST";

    protected ProgressDialog progressDialog;
    protected ProgressDialog loadingDialog;

    private final BroadcastReceiver nakReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private final BroadcastReceiver smsQueueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SmsQueue smsQueue = RenvaTroApplication.getInstance().getSmsQueue();
            while (smsQueue.size() > 0) {
                smsQueue.sendNextSms(BaseActivity.this);
            }
        }
    };

    private String language;

    /**
     * The screen's resources take the stored language; its system services stay the phone's.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        language = LocalePrefs.getLocale();
        Configuration configuration = new Configuration();
        configuration.setLocale(new Locale(language));
        applyOverrideConfiguration(configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextCompat.registerReceiver(this, nakReceiver, new IntentFilter(NAK_BROADCAST), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, smsQueueReceiver, new IntentFilter(SmsQueue.ADD_SMS_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!language.equals(LocalePrefs.getLocale())) {
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(nakReceiver);
        unregisterReceiver(smsQueueReceiver);
        super.onDestroy();
    }

    /**
     * Creates the screen's progress dialog (progressDialog, also reachable as loadingDialog).
     */
    protected void init() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        loadingDialog = progressDialog;
    }

    protected void initialize() {
        init();
    }

    protected void setupBase() {
        init();
    }

    protected void initBaseViews() {
        init();
    }

    protected void setupBaseViews() {
        init();
    }

    protected void onSetupComplete() {
        init();
    }

    /**
     * Shows the layout's toolbar (R.id.toolbar) with the screen's title and a back arrow that
     * closes the screen.
     */
    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }
        toolbar.setTitle(getTitle());
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> finish());
    }

    /**
     * The runtime permissions the app works with that the user has not granted yet.
     */
    protected ArrayList<String> getMissingPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.READ_CONTACTS);
        permissions.add(Manifest.permission.WRITE_CONTACTS);
        permissions.add(Manifest.permission.CALL_PHONE);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    protected void requestMissingPermissions(ArrayList<String> permissions) {
        if (permissions.isEmpty()) {
            return;
        }
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1);
    }

    /**
     * Reloads the stored configuration into the application's holders. The server settings held
     * in memory are kept: they are newer than the stored ones (a provider just tested, the name
     * and phone of a link) until a login stores them.
     */
    protected void refreshConfig() {
        ServerSettings server = RenvaTroApplication.getServerConfig();
        String ip = server.getIp(), port = server.getPort(), name = server.getName(), phone = server.getPhone();
        RenvaTroApplication.getInstance().loadConfigFromDatabase();
        if (ip != null) {
            server.setIp(ip);
            server.setPort(port);
        }
        if (name != null) {
            server.setName(name);
            server.setPhone(phone);
        }
    }

    protected void updateStatus() {
        refreshConfig();
    }

    /**
     * Stops what runs in the background for the account: tracking, heartbeat, power button and
     * "on my way" services.
     */
    protected void stopServices() {
        RenvaTroApplication.getInstance().stopTracking();
        RenvaTroApplication.getInstance().cancelHeartBeat();
        RenvaTroApplication.getInstance().stopPowerButtonService();
        RenvaTroApplication.getInstance().stopOnMyWayService();
    }

    /**
     * Leaves the server: the connection data is cleared and background work stops.
     */
    public void logout() {
        RenvaTroApplication.getInstance().clearAllConnectionData();
    }
}
