/*
 * Opens the private APP_PREFS file in init and keeps it in a package-visible static, which is null
 * until then.
 */
package appsettings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's general preferences file.
 */
public class AppPreferences {

    static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
    }
}
