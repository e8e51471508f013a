/*
 * As an Application.ActivityLifecycleCallbacks, it writes one debug line tagged "@-Lifecycle" with
 * the activity's simple class name on create, resume, pause and destroy. The start, stop and
 * save-state callbacks are left empty.
 */
package com.renvatro.android.smartpanicsNG.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

/**
 * Logs the activities' lifecycle, so the app's log shows which screen was open when.
 */
public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "@-Lifecycle";

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // getSimpleName drops the package, so the line reads e.g. "created: MainActivity".
        // savedInstanceState is not inspected, so a re-creation logs the same as a first creation.
        Log.d(TAG, "created: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "resumed: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "paused: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "destroyed: " + activity.getClass().getSimpleName());
    }
}
