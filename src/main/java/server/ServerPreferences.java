package server;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences file of the server connection; ServerPrefs reads and writes it.
 */
public class ServerPreferences {

    static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("SERVER_PREFS", Context.MODE_PRIVATE);
    }
}
