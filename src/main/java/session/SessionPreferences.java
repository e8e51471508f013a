/*
 * init opens the private SESSION_PREFS file for Session and SessionManager; both need it called
 * first.
 */
package session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences file of the session.
 */
public class SessionPreferences {

    static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("SESSION_PREFS", Context.MODE_PRIVATE);
    }
}
