/*
 * Keeps the accepted license text under one key of the private LICENSE_PREFS preferences; load
 * gives "" when nothing was saved or after clear. save and clear use apply, which writes to disk
 * in the background while later loads in this process already see the change.
 */
package license;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/**
 * The license text the user last accepted ("" when none).
 */
public class LicenseStore {

    private static final String LICENSE = "license";

    private static SharedPreferences preferences() {
        return RenvaTroApplication.getInstance().getSharedPreferences("LICENSE_PREFS", Context.MODE_PRIVATE);
    }

    public static String load() {
        return preferences().getString(LICENSE, "");
    }

    public static void save(String license) {
        preferences().edit().putString(LICENSE, license).apply();
    }

    public static void clear() {
        preferences().edit().remove(LICENSE).apply();
    }
}
