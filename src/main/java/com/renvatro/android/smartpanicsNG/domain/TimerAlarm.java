package com.renvatro.android.smartpanicsNG.domain;

/**
 * Settings of the delayed alarm: its time, the sound it plays and whether it runs in the
 * background.
 */
public class TimerAlarm {
    private final int seconds;
    private final String sound;
    private final int background;

    public TimerAlarm(int seconds, String sound, int background) {
        this.seconds = seconds;
        this.sound = sound;
        this.background = background;
    }

    public int getSeconds() {
        return seconds;
    }

    public String getSound() {
        return sound;
    }

    public int getBackground() {
        return background;
    }
}
