package locale;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences file of the app's language; LocalePrefs reads and writes it.
 */
public class LocalePreferences {

    static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("LOCALE_PREFS", Context.MODE_PRIVATE);
    }
}
