package com.renvatro.android.smartpanicsNG.application;

import android.app.Application;

import androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.renvatro.android.smartpanicsNG.utils.ForegroundBackgroundListener;

import java.util.Collections;

import tracking.TrackingWorkerManager;

/**
 * Sets the application's injected fields before its onCreate goes on, as Hilt's generated base
 * class would. The worker factory has no assisted workers, so WorkManager builds the app's
 * workers through their plain constructors.
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        RenvaTroApplication application = (RenvaTroApplication) this;
        application.workerFactory = WorkerFactoryModule_ProvideFactoryFactory.provideFactory(Collections.emptyMap());
        application.foregroundListener = new ForegroundBackgroundListener();
        application.crashlytics = FirebaseCrashlytics.getInstance();
        application.trackingWorkerManager = new TrackingWorkerManager(this);
    }
}
