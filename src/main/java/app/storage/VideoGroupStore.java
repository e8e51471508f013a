package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.video.VideoGroup;
import com.renvatro.android.smartpanicsNG.domain.video.VideoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera groups the user put together and the account's cameras last read from the server,
 * kept on the device as JSON in VIDEO_GROUP_PREFS.
 */
public class VideoGroupStore {

    private static final String PREFS = "VIDEO_GROUP_PREFS";
    private static final String VIDEO_GROUPS = "videoGroups";
    private static final String CAMERAS = "cameras";

    private static SharedPreferences getPreferences() {
        return RenvaTroApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * An empty list when nothing was saved yet.
     */
    public static ArrayList<VideoGroup> getVideoGroups() {
        String json = getPreferences().getString(VIDEO_GROUPS, null);
        if (json == null) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(json, new TypeToken<ArrayList<VideoGroup>>() {}.getType());
    }

    public static void saveVideoGroups(ArrayList<VideoGroup> videoGroups) {
        getPreferences().edit().putString(VIDEO_GROUPS, new Gson().toJson(videoGroups)).apply();
    }

    /**
     * Null until the cameras were read from the server once.
     */
    public static List<VideoItem> getCameras() {
        String json = getPreferences().getString(CAMERAS, null);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, new TypeToken<ArrayList<VideoItem>>() {}.getType());
    }

    public static void saveCameras(List<VideoItem> cameras) {
        getPreferences().edit().putString(CAMERAS, new Gson().toJson(cameras)).apply();
    }
}
