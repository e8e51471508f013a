package update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Compares the installed version with the one that ran last: a higher version code means the app
 * was updated since.
 */
public class UpdateChecker {

    public enum UpdateStatus {
        LATEST,
        UPDATED
    }

    /**
     * Reports UPDATED once after an update, otherwise the given status.
     */
    public static void check(Context context, UpdateStatus status, UpdateListener listener) {
        SharedPreferences preferences = context.getSharedPreferences("UPDATE", Context.MODE_PRIVATE);
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
        }
        int lastVersionCode = preferences.getInt("VERSION_CODE", versionCode);
        preferences.edit().putInt("VERSION_CODE", versionCode).apply();
        listener.onUpdateStatus(lastVersionCode < versionCode ? UpdateStatus.UPDATED : status);
    }
}
