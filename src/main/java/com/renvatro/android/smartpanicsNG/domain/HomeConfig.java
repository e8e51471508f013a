/*
 * A mutable holder of five int flags, one per home-screen alarm button, each read and written
 * through its own getter and setter pair. The setters store any int they get, with no check that
 * it is 0 or 1.
 */
package com.renvatro.android.smartpanicsNG.domain;

/**
 * Visibility of the home screen's alarm buttons (1 shown, 0 hidden), as the heartbeat applies it.
 */
public class HomeConfig {
    /**
     * Every flag starts at 1, so a freshly built HomeConfig shows all five buttons until a setter
     * writes 0 into one of them.
     */
    private int sosButtonVisible = 1;
    private int fireButtonVisible = 1;
    private int emergencyButtonVisible = 1;
    private int onMyWayButtonVisible = 1;
    private int iAmHereButtonVisible = 1;

    public int getSosButtonVisible() {
        return sosButtonVisible;
    }

    public void setSosButtonVisible(int sosButtonVisible) {
        this.sosButtonVisible = sosButtonVisible;
    }

    public int getFireButtonVisible() {
        return fireButtonVisible;
    }

    public void setFireButtonVisible(int fireButtonVisible) {
        this.fireButtonVisible = fireButtonVisible;
    }

    public int getEmergencyButtonVisible() {
        return emergencyButtonVisible;
    }

    public void setEmergencyButtonVisible(int emergencyButtonVisible) {
        this.emergencyButtonVisible = emergencyButtonVisible;
    }

    public int getOnMyWayButtonVisible() {
        return onMyWayButtonVisible;
    }

    public void setOnMyWayButtonVisible(int onMyWayButtonVisible) {
        this.onMyWayButtonVisible = onMyWayButtonVisible;
    }

    public int getiAmHereButtonVisible() {
        return iAmHereButtonVisible;
    }

    public void setiAmHereButtonVisible(int iAmHereButtonVisible) {
        this.iAmHereButtonVisible = iAmHereButtonVisible;
    }
}
