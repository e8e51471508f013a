package trackingstate;

import static trackingstate.TrackingStatePreferences.preferences;

/**
 * Whether tracking is paused on this device; while it is, the app does not restart tracking.
 */
public class TrackingStatePrefs {

    public static boolean isTrackingPaused() {
        return preferences.getBoolean("trackingPaused", false);
    }

    public static void clear() {
        preferences.edit().clear().apply();
    }
}
