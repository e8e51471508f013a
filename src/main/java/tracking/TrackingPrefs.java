package tracking;

import static tracking.TrackingPreferences.TRACKING_BATTERY;
import static tracking.TrackingPreferences.TRACKING_DISTANCE;
import static tracking.TrackingPreferences.TRACKING_INTERVAL;
import static tracking.TrackingPreferences.TRACKING_MODE;
import static tracking.TrackingPreferences.preferences;

/**
 * Tracking settings from the login (mode 2 = tracking on) and the home screen's hide mode, kept in
 * TrackingPreferences' file.
 */
public class TrackingPrefs {

    public static int getTrackingState() {
        return preferences.getInt(TRACKING_MODE, 0);
    }

    public static void setTrackingMode(int trackingMode) {
        preferences.edit().putInt(TRACKING_MODE, trackingMode).apply();
    }

    /**
     * Seconds between positions; 300 until the server sets it.
     */
    public static int getTrackingInterval() {
        return preferences.getInt(TRACKING_INTERVAL, 300);
    }

    public static void setTrackingInterval(int trackingInterval) {
        preferences.edit().putInt(TRACKING_INTERVAL, trackingInterval).apply();
    }

    public static void setTrackingAccuracy(int trackingAccuracy) {
        preferences.edit().putInt("trackingAccuracy", trackingAccuracy).apply();
    }

    /**
     * Metres the device must move before a new position is taken; 500 until the server sets it.
     */
    public static int getTrackingDistance() {
        return preferences.getInt(TRACKING_DISTANCE, 500);
    }

    public static void setTrackingDistance(int trackingDistance) {
        preferences.edit().putInt(TRACKING_DISTANCE, trackingDistance).apply();
    }

    /**
     * Seconds between sends to the server; 0 sends every position.
     */
    public static int getTrackingSendInterval() {
        return preferences.getInt("trackingSendInterval", 0);
    }

    public static void setTrackingSendInterval(int trackingSendInterval) {
        preferences.edit().putInt("trackingSendInterval", trackingSendInterval).apply();
    }

    public static boolean isBatteryServiceEnabled() {
        return preferences.getBoolean(TRACKING_BATTERY, false);
    }

    public static boolean isHideModeEnabled() {
        return preferences.getBoolean("hideMode", false);
    }

    public static void setHideMode(boolean hideMode) {
        preferences.edit().putBoolean("hideMode", hideMode).apply();
    }
}
