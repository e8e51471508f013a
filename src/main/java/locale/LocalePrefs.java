package locale;

import static locale.LocalePreferences.preferences;

/**
 * The code of the language the app shows, e.g. "es".
 */
public class LocalePrefs {

    public static String getLocale() {
        return preferences.getString("locale", "");
    }

    public static void setLocale(String locale) {
        preferences.edit().putString("locale", locale).apply();
    }
}
