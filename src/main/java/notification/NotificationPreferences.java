package notification;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences file of the notification settings; NotificationPrefs writes it.
 */
public class NotificationPreferences {

    static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("NOTIFICATION_PREFS", Context.MODE_PRIVATE);
    }
}
