package state;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/**
 * Where the first-run flow stands: the language chosen (table language), the terms to accept
 * (CONFIG/TERMS) and the configuration finished (CONFIG/CONFIG_FINISHED).
 */
public class AppState {

    private static SharedPreferences getConfigPrefs() {
        return RenvaTroApplication.getInstance().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
    }

    /**
     * Without a stored language the application keeps the device's, with an empty name.
     */
    public static boolean isLanguageConfigured() {
        return RenvaTroApplication.getInstance().getLanguage() != null
                && !RenvaTroApplication.getInstance().getLanguage().getLanguage().isEmpty();
    }

    public static boolean mustShowTerms() {
        return getConfigPrefs().getBoolean("TERMS", false);
    }

    public static boolean isConfigured() {
        return getConfigPrefs().getBoolean("CONFIG_FINISHED", false);
    }

    public static void setConfigured(boolean configured) {
        getConfigPrefs().edit().putBoolean("CONFIG_FINISHED", configured).apply();
    }
}
