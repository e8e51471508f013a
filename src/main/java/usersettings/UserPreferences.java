package usersettings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences file of the user's settings.
 */
public class UserPreferences {

    static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
    }
}
