/*
 * Stand-in for Firebase Crashlytics (firebase-crashlytics), which reports to Google's servers.
 * It keeps nothing: each call leaves a log line.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, boolean value) {
        Log.i(TAG, key + " = " + value);
    }
}
