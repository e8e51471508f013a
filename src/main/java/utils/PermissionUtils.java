/*
 * Checks and requests three things for the home screen: permission to post notifications,
 * Bluetooth scan and connect, and exemption from battery optimisation. On Android versions that
 * have no runtime form of a permission, its check reports it as granted and its request does
 * nothing, so callers need no version test of their own. The battery exemption has no such case:
 * it opens the system dialog. Requests made through ActivityCompat report back to the activity
 * under the two request codes below.
 */
package utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The permissions the home screen asks for after the start: notifications, nearby devices (the
 * Bluetooth panic buttons) and leaving the app out of battery optimisation.
 */
public class PermissionUtils {

    /**
     * Request codes the activity's onRequestPermissionsResult receives for requests made without a
     * launcher; they differ so the two answers can be told apart.
     */
    private static final int REQUEST_NOTIFICATIONS = 2001;
    private static final int REQUEST_NEARBY = 2002;

    /**
     * 0 when notifications may be shown, 1 when the permission is still missing.
     */
    public static int getNotificationPermissionState(Context context) {
        // Below Android 13 the notification permission does not exist and is treated as granted,
        // so the state is 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return 0;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED ? 0 : 1;
    }

    public static boolean isNearbyPermissionGranted(Context context) {
        // Before Android 12 the nearby-devices permissions do not exist; from then on both must be
        // granted, so one denied gives false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isBatteryOptimizationRequired(Context context) {
        // True while the package is still subject to battery optimisation, that is, the exemption
        // has not been granted.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static void requestNearbyPermission(Activity activity) {
        // Below Android 12 nothing is requested and no result comes back to the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_NEARBY);
        }
    }

    /**
     * The request goes through launcher when one is given, otherwise through the activity.
     */
    public static void requestNotificationPermission(Activity activity, ActivityResultLauncher<String> launcher) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        // With a launcher the answer goes to the launcher's callback instead of the activity's
        // request-code handler.
        if (launcher != null) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
        }
    }

    public static void requestBatteryExemption(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The settings action needs the app as a package: URI to know which app to exempt.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
