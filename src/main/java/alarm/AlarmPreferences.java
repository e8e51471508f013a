package alarm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences file of the alarm state; AlarmPrefs reads and writes it.
 */
public class AlarmPreferences {

    static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("ALARM_PREFS", Context.MODE_PRIVATE);
    }
}
