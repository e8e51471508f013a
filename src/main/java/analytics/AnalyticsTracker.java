/*
 * Keeps one shared instance holding the application context, a preferences object and a package
 * name for tagging usage reports. getInstance creates it lazily without synchronisation, and init
 * and setPackageName only store their values.
 */
package analytics;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds what usage reports are tagged with: the application, its preferences and package name.
 */
public class AnalyticsTracker {

    private static AnalyticsTracker instance;
    private Context context;
    private SharedPreferences preferences;
    private String packageName;

    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public void init(Context context, SharedPreferences preferences) {
        // The application context is kept so that an Activity passed in is not held for the life
        // of the singleton.
        this.context = context.getApplicationContext();
        this.preferences = preferences;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
