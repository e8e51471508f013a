/*
 * Keeps the name and phone in the private CREDENTIAL_PREFS file. Each reads as "" until first
 * saved and is written asynchronously through apply.
 */
package helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/**
 * The name and phone last typed on the second connection step, kept until the next visit.
 */
public class CredentialStore {

    /**
     * The file is looked up through the application instance on every call, so no setup call is
     * needed first.
     */
    private static SharedPreferences getPreferences() {
        return RenvaTroApplication.getInstance().getSharedPreferences("CREDENTIAL_PREFS", Context.MODE_PRIVATE);
    }

    public static String getName() {
        return getPreferences().getString("name", "");
    }

    public static void setName(String name) {
        getPreferences().edit().putString("name", name).apply();
    }

    public static String getPhone() {
        return getPreferences().getString("phone", "");
    }

    public static void setPhone(String phone) {
        getPreferences().edit().putString("phone", phone).apply();
    }
}
