package com.renvatro.android.smartpanicsNG.application;

/**
 * What the home screen starts once it is up: the home-screen widget shows the account, and the
 * events kept while offline are sent.
 */
public class AppInitializer {

    public static void initialize() {
        RenvaTroApplication application = RenvaTroApplication.getInstance();
        application.updateWidget();
        application.scheduleSendPendingEvents(0);
    }
}
