package trackingstate;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences file of the tracking state; TrackingStatePrefs reads it.
 */
public class TrackingStatePreferences {

    static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("TRACKING_STATE_PREFS", Context.MODE_PRIVATE);
    }
}
