package alarm;

import static alarm.AlarmPreferences.preferences;

/**
 * The alarm last shown on the map.
 */
public class AlarmPrefs {

    public static void setLastAlarm(String lastAlarm) {
        preferences.edit().putString("lastAlarm", lastAlarm).apply();
    }
}
