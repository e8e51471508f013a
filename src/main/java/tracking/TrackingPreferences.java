package tracking;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences file of background tracking, with the values the heartbeat answers. TrackingPrefs
 * reads and writes the same file: the heartbeat's "enabled" value is the login's tracking mode,
 * 2 meaning on, and its tracking time is the login's interval.
 */
public class TrackingPreferences {

    static final String TRACKING_MODE = "trackingMode";
    static final String TRACKING_INTERVAL = "trackingInterval";
    static final String TRACKING_DISTANCE = "trackingDistance";
    static final String TRACKING_BATTERY = "trackingBattery";

    static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("TRACKING_PREFS", Context.MODE_PRIVATE);
    }

    public static boolean isTrackingActive() {
        return preferences.getInt(TRACKING_MODE, 0) == 2;
    }

    public static void setTrackingEnabled(int trackingEnabled) {
        preferences.edit().putInt(TRACKING_MODE, trackingEnabled).apply();
    }

    public static void setTrackingDistance(int trackingDistance) {
        preferences.edit().putInt(TRACKING_DISTANCE, trackingDistance).apply();
    }

    /**
     * Seconds between positions.
     */
    public static void setTrackingTime(int trackingTime) {
        preferences.edit().putInt(TRACKING_INTERVAL, trackingTime).apply();
    }

    public static void setTrackingSpeed(int trackingSpeed) {
        preferences.edit().putInt("trackingSpeed", trackingSpeed).apply();
    }

    public static void setTrackingBattery(boolean trackingBattery) {
        preferences.edit().putBoolean(TRACKING_BATTERY, trackingBattery).apply();
    }
}
