package group;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/**
 * The group feature as the heartbeat configures it (prefs CONFIGURE_GROUP): whether it is on (1)
 * and how many members the group may have ("groupLimit", read by GroupMember).
 */
public class GroupPreferences {

    private static SharedPreferences preferences() {
        return RenvaTroApplication.getInstance().getSharedPreferences("CONFIGURE_GROUP", Context.MODE_PRIVATE);
    }

    public static int getGroupEnabled() {
        return preferences().getInt("groupEnabled", 0);
    }

    public static void setGroupEnabled(int groupEnabled) {
        preferences().edit().putInt("groupEnabled", groupEnabled).apply();
    }

    public static void setGroupLimit(int groupLimit) {
        preferences().edit().putInt("groupLimit", groupLimit).apply();
    }
}
