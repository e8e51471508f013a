package helpers;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class ActivityHelper {

    /**
     * The start-up and connection screens are laid out for a phone held upright.
     */
    public static void lockPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
