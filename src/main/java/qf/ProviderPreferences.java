package qf;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/**
 * The monitoring provider chosen on the first connection step: its dealer code, and that the
 * provider's server is configured.
 */
public class ProviderPreferences {

    private static SharedPreferences getPreferences() {
        return RenvaTroApplication.getInstance().getSharedPreferences("PROVIDER_PREFS", Context.MODE_PRIVATE);
    }

    public static void setDealer(String dealer) {
        getPreferences().edit().putString("dealer", dealer).apply();
    }

    public static void setConfigured(boolean configured) {
        getPreferences().edit().putBoolean("configured", configured).apply();
    }
}
