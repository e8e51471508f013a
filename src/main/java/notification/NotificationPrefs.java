package notification;

import static notification.NotificationPreferences.preferences;

/**
 * Whether the account's notifications sound and vibrate, as the login sets it.
 */
public class NotificationPrefs {

    public static void setSoundEnabled(boolean soundEnabled) {
        preferences.edit().putBoolean("soundEnabled", soundEnabled).apply();
    }

    public static void setVibrationEnabled(boolean vibrationEnabled) {
        preferences.edit().putBoolean("vibrationEnabled", vibrationEnabled).apply();
    }
}
