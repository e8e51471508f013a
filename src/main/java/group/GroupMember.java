package group;

import android.content.Context;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/**
 * Members of the user's group: how many there are now, and how many the server allows. The
 * allowed number is the "groupLimit" the heartbeat stores in the CONFIGURE_GROUP preferences.
 */
public class GroupMember {
    public static int nMembers = 0;

    public static int getMaxGroupMembersAllowed() {
        return RenvaTroApplication.getInstance().getSharedPreferences("CONFIGURE_GROUP", Context.MODE_PRIVATE)
                .getInt("groupLimit", 0);
    }
}
