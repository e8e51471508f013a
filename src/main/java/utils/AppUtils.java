package utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class AppUtils {

    private static final String DEVICE_PREFS = "DEVICE";
    private static final String DEVICE_ID = "DEVICE_ID";

    /**
     * The id this installation gives itself the first time it is asked: 32 hexadecimal characters,
     * kept in the DEVICE preferences, so it stays the same until the app's data is cleared.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(DEVICE_ID, "");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    public static String getDeviceId() {
        return getDeviceId(RenvaTroApplication.getInstance());
    }

    /**
     * The phone's identifier towards the server. Android no longer lets apps read the IMEI, so it
     * is the installation's id.
     */
    public static String getImei(Context context) {
        return getDeviceId(context);
    }

    /**
     * Now as yyyyMMddHHmmss.
     */
    public static String getTimestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    public static String getDateTime() {
        return getTimestamp();
    }

    public static String getCurrentDate() {
        return getTimestamp();
    }

    /**
     * Now as yyyyMMddHHmmssSSS, to tell apart the log lines of one run of a service.
     */
    public static String getLogId() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    /**
     * Battery charge in percent, or -1 when the system does not report it.
     */
    public static float getBatteryLevel(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        return level * 100f / scale;
    }

    /**
     * Display density: pixels per dp.
     */
    public static float getScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The path with each segment encoded for a URL, e.g. "/fondo app.png" becomes
     * "/fondo%20app.png".
     */
    public static String formatPath(String path) {
        return Uri.encode(path, "/");
    }
}
