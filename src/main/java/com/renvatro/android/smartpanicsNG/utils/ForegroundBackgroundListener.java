package com.renvatro.android.smartpanicsNG.utils;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/**
 * Follows the process lifecycle: the app is in the foreground while one of its screens is
 * started. An alarm that arrived in the background is shown as soon as the app comes back.
 */
public class ForegroundBackgroundListener implements DefaultLifecycleObserver {

    private boolean inForeground = false;

    public boolean isInForeground() {
        return inForeground;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        inForeground = true;
        RenvaTroApplication.getInstance().showPendingAlarm();
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        inForeground = false;
    }
}
