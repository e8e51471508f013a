package com.renvatro.android.smartpanicsNG.application;

import android.graphics.Rect;

import com.renvatro.android.smartpanicsNG.domain.Contact;
import com.renvatro.android.smartpanicsNG.domain.TimerAlarm;

import geofence.DealerGeofence;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's own settings in memory. RenvaTroApplication fills them from SQLite
 * (loadConfigFromDatabase) and writes them back there (saveConfiguration, saveTimerAlarm,
 * nextPacketId, the contacts and dealer geofence tables). The device id, push token and screen
 * values are set at each start by SplashActivity.
 */
public class ConfigStore {

    private final List<Contact> contacts = new ArrayList<>();
    private final List<DealerGeofence> dealerGeofences = new ArrayList<>();

    /**
     * "true" when the PIN / biometric confirmation is switched on, "false" otherwise.
     */
    private String pin = "false";
    private int timer = 5000;
    private int background;
    private int sound;
    private int sosOnPowerButton;
    private int repeatSound;
    private int packetId;
    private TimerAlarm timerAlarm;

    private String imei;
    private String pushToken;
    private String appVersion;
    private int densityDpi;
    private int startDelay;
    private boolean flowAfterUpdate;
    private final Rect screenRect = new Rect();
    private int alertStatus;
    private boolean modulesLoaded;
    private boolean mailsLoaded;
    private boolean geofencesLoaded;
    private boolean qrSignatureEnabled;

    public List<Contact> getContacts() {
        return contacts;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public int getTimer() {
        return timer;
    }

    public void setTimer(int timer) {
        this.timer = timer;
    }

    public int getBackground() {
        return background;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public int getSound() {
        return sound;
    }

    public void setSound(int sound) {
        this.sound = sound;
    }

    public int getSosOnPowerButton() {
        return sosOnPowerButton;
    }

    public void setSosOnPowerButton(int sosOnPowerButton) {
        this.sosOnPowerButton = sosOnPowerButton;
    }

    public int getRepeatSound() {
        return repeatSound;
    }

    public void setRepeatSound(int repeatSound) {
        this.repeatSound = repeatSound;
    }

    public void setPacketId(int packetId) {
        this.packetId = packetId;
    }

    /**
     * Counts on from the last id handed out (or loaded); the first call after 0 gives 1.
     */
    public synchronized int getNextPacketId() {
        packetId++;
        return packetId;
    }

    public void setTimerAlarm(TimerAlarm timerAlarm) {
        this.timerAlarm = timerAlarm;
    }

    public TimerAlarm getTimerAlarm() {
        return timerAlarm;
    }

    public List<DealerGeofence> getDealerGeofences() {
        return dealerGeofences;
    }

    public void addDealerGeofence(String name, int dispersion, String coords) {
        dealerGeofences.add(new DealerGeofence(name, dispersion, coords));
    }

    /**
     * The device id the server knows this phone by (the rows' Imei).
     */
    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDensityDpi(int densityDpi) {
        this.densityDpi = densityDpi;
    }

    public void setStartDelay(int startDelay) {
        this.startDelay = startDelay;
    }

    public void setFlowAfterUpdate(boolean flowAfterUpdate) {
        this.flowAfterUpdate = flowAfterUpdate;
    }

    /**
     * The screen size; Display.getRectSize fills the returned Rect in place.
     */
    public Rect getScreenRect() {
        return screenRect;
    }

    public void setAlertStatus(int alertStatus) {
        this.alertStatus = alertStatus;
    }

    public void setModulesLoaded(boolean modulesLoaded) {
        this.modulesLoaded = modulesLoaded;
    }

    public void setMailsLoaded(boolean mailsLoaded) {
        this.mailsLoaded = mailsLoaded;
    }

    public void setGeofencesLoaded(boolean geofencesLoaded) {
        this.geofencesLoaded = geofencesLoaded;
    }

    /**
     * Whether the connection screens ask for a signed QR; nothing switches it on, so it stays off.
     */
    public boolean isQrSignatureEnabled() {
        return qrSignatureEnabled;
    }
}
