package com.renvatro.android.smartpanicsNG.domain;

/**
 * Settings of the delayed alarm: its time, the sound it plays and whether it runs in the
 * background.
 */
public class TimerAlarm {
    private final int secons;
    private final String sound;
    private final int background;

    public TimerAlarm(int secons, String sound, int background) {
        this.secons = secons;
        this.sound = sound;
        this.background = background;
    }

    public int getSecons() {
        return secons;
    }

    public String getSound() {
        return sound;
    }

    public int getBackground() {
        return background;
    }
}
