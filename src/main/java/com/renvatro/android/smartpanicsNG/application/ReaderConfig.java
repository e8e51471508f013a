/*
 * Holds one account's settings as plain fields with getters and setters. They are filled either in
 * one pass by parseLoginResponse, from a LoginResponse given earlier to setLoginResponse, or field
 * by field through the setters. parseLoginResponse overwrites every field it maps, so the field
 * initializers (empty texts, visibility flags of 1) only show until it runs. Several values have
 * no setter and change only in parseLoginResponse, while smartPanicId and the two translations
 * change only through their setters and survive a later parse. The media flags arrive as ints from
 * the reply but as text through their setters.
 */
package com.renvatro.android.smartpanicsNG.application;

import app.login.model.AccountConfig;
import app.login.model.LoginResponse;
import app.login.model.ServerConfig;
import app.login.model.SmartPanicConfig;
import response.SecondaryTranslationResponse;
import response.TranslationResponse;
import session.SessionManager;
import util.QueryBuilder;

import java.util.ArrayList;

/**
 * The account's configuration from the last login: the alarm receiver and its event codes, the
 * home screen's buttons, texts and colours, tracking, the siren, alert buttons and translations.
 * parseLoginResponse fills it from the login reply; RenvaTroApplication saves it (reader and
 * alerts tables, SessionManager) and loads it back at start (loadConfigFromDatabase).
 */
public class ReaderConfig {

    /**
     * Receiver host and port; the port is kept as text because parseLoginResponse turns the
     * reply's port into a String.
     */
    private String ip;
    private String port;
    /**
     * Copied unchanged from the account Config, with no checks or defaults.
     */
    private String email;
    private String messagePhone;
    private String callPhone;
    /**
     * Event codes for each alarm and its cancellation, stored as text exactly as the Config
     * returns them; nothing here validates or defaults them.
     */
    private String sosAlarmCode;
    private String sosCancelAlarmCode;
    private String assistanceAlarmCode;
    private String assistanceCancelAlarmCode;
    private String fireAlarmCode;
    private String fireCancelAlarmCode;
    private String testAlarmCode;
    /**
     * These start as empty text rather than null, but parseLoginResponse replaces them, so after a
     * parse they hold whatever the Config returned.
     */
    private String btnFire = "";
    private String btnAssistance = "";
    /**
     * Codes for the delayed SOS, again copied as text from the Config.
     */
    private String sosDelayedTimerStartCode;
    private String sosDelayedTimerCancelCode;
    private String sosDelayedRestorationCode;
    private String sosDelayedCode;
    private String sosDelayedNowCode;
    private String sosDelayedMinCode;
    /**
     * Stored as text: parseLoginResponse builds it with String.valueOf, so a numeric id such as
     * 1234 becomes "1234".
     */
    private String accountId;
    private String grupoId;
    /**
     * Home screen texts; like btnFire they start empty and are replaced on parse.
     */
    private String homeTitle = "";
    private String sosButtonText = "";
    private String fireButtonText = "";
    private String emergencyButtonText = "";
    private String onMyWayButtonText = "";
    private String iAmHereButtonText = "";
    private String homeSubtitle = "";
    private String cancelButtonText = "";
    /**
     * parseLoginResponse copies these as ints, while their setters take text and parse it.
     */
    private int envioAudioAuto;
    private int envioVideoAuto;
    private int envioImagenAuto;
    /**
     * Null when the Config had no alerts; otherwise it is this object's own ArrayList after a
     * parse, or the caller's list after setAlerts.
     */
    private ArrayList<ServerConfig> alerts;
    /**
     * Int flags with a default of 1 until a parse or setter replaces them.
     */
    private int sosButtonVisible = 1;
    private int fireButtonVisible = 1;
    private int emergencyButtonVisible = 1;
    private int onMyWayButtonVisible = 1;
    private int iAmHereButtonVisible = 1;
    private int alertsEnabled;
    /**
     * Tracking settings as raw ints from the Config; no unit conversion or range check happens
     * here.
     */
    private int trackingInterval;
    private int trackingMode;
    private int trackingAccuracy;
    private int trackingDistance;
    private int trackingSendInterval;
    private int trackingBatteryLevel;
    private int sirenEnabled;
    private int sirenIntervalMinutes;
    /**
     * Colours held as ints as the Config gives them; with no initializer they read 0 until set.
     */
    private int onMyWayTextColor;
    private int onMyWayButtonColor;
    private int onMyWayPanelColor;
    private int anyControlColor;
    private int cancelButtonColor;
    private int buttonsContainerColor;
    private int groupAlertsColor;
    private int groupAlertsTextColor;
    private int iAmHereButtonColor;
    private int onTheWayHomeButtonColor;
    private int sideMenuButtonColor;
    private int windowButtonColor;
    private int emergencyCallButtonsColor;
    /**
     * Has no getter under its own name; getAccentColor returns it.
     */
    private int alarmButtonColor;
    /**
     * Only parseLoginResponse assigns these two; there are no setters, so both are false before a
     * parse.
     */
    private boolean soundEnabled;
    private boolean vibrationEnabled;
    /**
     * Name and phone of the SmartPanic account; only parseLoginResponse assigns them.
     */
    private String serverName;
    private String serverPhone;
    /**
     * Has no setter, so it stays null until parseLoginResponse runs; getImagesUrl relies on that
     * null.
     */
    private String imagesUrl;
    /**
     * User id and token of the SmartPanic account, set only by parseLoginResponse.
     */
    private long awccUserId;
    private String awccToken;
    /**
     * Taken from the reply's config token; only parseLoginResponse assigns it.
     */
    private String translationToken;
    /**
     * Not read from the reply: only setSmartPanicId changes it, so it survives a later parse.
     */
    private int smartPanicId;
    /**
     * Set only through their setters; parseLoginResponse leaves them untouched.
     */
    private TranslationResponse translation;
    private SecondaryTranslationResponse secondaryTranslation;
    /**
     * The reply object itself, not a copy; parseLoginResponse reads from it.
     */
    private LoginResponse loginResponse;

    /**
     * Only stores the reference. Nothing is copied into the fields until parseLoginResponse is
     * called.
     */
    public void setLoginResponse(LoginResponse loginResponse) {
        this.loginResponse = loginResponse;
    }

    /**
     * Takes the values of the login reply given to setLoginResponse. The receiver's address is
     * the configured host and port; the rest comes from the top-level Config and the SmartPanic
     * account.
     */
    public void parseLoginResponse() {
        // Precondition: setLoginResponse was called with a reply, or a NullPointerException is
        // thrown here. A null SmartPanic fails only at its first use below, after the Config
        // fields have already been overwritten.
        SmartPanicConfig smartPanic = loginResponse.getSmartPanic();
        // A missing Config is replaced by a fresh AccountConfig, so the Config-based fields take
        // that object's values instead of throwing.
        AccountConfig config = loginResponse.getConfig() != null ? loginResponse.getConfig() : new AccountConfig();

        // Host, port, images url and translation token come from the reply's top-level config
        // getters, not from the account Config.
        ip = loginResponse.getConfigHost();
        // String.valueOf gives the port's text, e.g. 8080 becomes "8080".
        port = String.valueOf(loginResponse.getConfigPort());
        imagesUrl = loginResponse.getConfigUrl();
        translationToken = loginResponse.getConfigToken();
        email = config.getEmail();
        messagePhone = config.getMessagePhone();
        callPhone = config.getCallPhone();
        sosAlarmCode = config.getSosAlarmCode();
        sosCancelAlarmCode = config.getSosCancelAlarmCode();
        assistanceAlarmCode = config.getAssistanceAlarmCode();
        assistanceCancelAlarmCode = config.getAssistanceCancelAlarmCode();
        fireAlarmCode = config.getFireAlarmCode();
        fireCancelAlarmCode = config.getFireCancelAlarmCode();
        testAlarmCode = config.getTestAlarmCode();
        // Overwrites the empty-string defaults with exactly what the Config returns.
        btnFire = config.getBtnFire();
        btnAssistance = config.getBtnAssistance();
        sosDelayedTimerStartCode = config.getSosDelayedTimerStartCode();
        sosDelayedTimerCancelCode = config.getSosDelayedTimerCancelCode();
        sosDelayedRestorationCode = config.getSosDelayedRestorationCode();
        sosDelayedCode = config.getSosDelayedCode();
        sosDelayedNowCode = config.getSosDelayedNowCode();
        sosDelayedMinCode = config.getSosDelayedMinCode();
        homeTitle = config.getHomeTitle();
        sosButtonText = config.getSosButtonText();
        fireButtonText = config.getFireButtonText();
        emergencyButtonText = config.getEmergencyButtonText();
        onMyWayButtonText = config.getOnMyWayButtonText();
        iAmHereButtonText = config.getIAmHereButtonText();
        homeSubtitle = config.getHomeSubtitle();
        cancelButtonText = config.getCancelButtonText();
        // First use of smartPanic; the id is turned into text with String.valueOf, as for the
        // port.
        accountId = String.valueOf(smartPanic.getAccountId());
        grupoId = smartPanic.getGroupId();
        envioAudioAuto = config.getEnvioAudioAuto();
        envioVideoAuto = config.getEnvioVideoAuto();
        envioImagenAuto = config.getEnvioImagenAuto();
        // Copies the list so that later changes to the Config's list do not reach this one; the
        // ServerConfig items themselves are shared. A null list stays null.
        alerts = config.getAlerts() != null ? new ArrayList<>(config.getAlerts()) : null;
        // Replaces the default of 1 with the Config's flag, whatever it is.
        sosButtonVisible = config.getSosButtonVisible();
        fireButtonVisible = config.getFireButtonVisible();
        emergencyButtonVisible = config.getEmergencyButtonVisible();
        onMyWayButtonVisible = config.getOnMyWayButtonVisible();
        iAmHereButtonVisible = config.getIAmHereButtonVisible();
        alertsEnabled = config.getAlertsEnabled();
        trackingInterval = config.getTrackingInterval();
        trackingMode = config.getTrackingMode();
        trackingAccuracy = config.getTrackingAccuracy();
        trackingDistance = config.getTrackingDistance();
        trackingSendInterval = config.getTrackingSendInterval();
        trackingBatteryLevel = config.getTrackingBatteryLevel();
        sirenEnabled = config.getSirenEnabled();
        sirenIntervalMinutes = config.getSirenIntervalMinutes();
        // Colours are copied unchanged; alarmButtonColor, assigned last, is the value
        // getAccentColor returns.
        onMyWayTextColor = config.getOnMyWayTextColor();
        onMyWayButtonColor = config.getOnMyWayButtonColor();
        onMyWayPanelColor = config.getOnMyWayPanelColor();
        anyControlColor = config.getAnyControlColor();
        cancelButtonColor = config.getCancelButtonColor();
        buttonsContainerColor = config.getButtonsContainerColor();
        groupAlertsColor = config.getGroupAlertsColor();
        groupAlertsTextColor = config.getGroupAlertsTextColor();
        iAmHereButtonColor = config.getIAmHereButtonColor();
        onTheWayHomeButtonColor = config.getOnTheWayHomeButtonColor();
        sideMenuButtonColor = config.getSideMenuButtonColor();
        windowButtonColor = config.getWindowButtonColor();
        emergencyCallButtonsColor = config.getEmergencyCallButtonsColor();
        alarmButtonColor = config.getAlarmButtonColor();
        // The two booleans are read through the Config's is-getters.
        soundEnabled = config.isSoundEnabled();
        vibrationEnabled = config.isVibrationEnabled();
        // The remaining values come from the SmartPanic account rather than the Config.
        serverName = smartPanic.getName();
        serverPhone = smartPanic.getPhone();
        awccUserId = smartPanic.getAwccUserId();
        awccToken = smartPanic.getUserToken();
    }

    /**
     * Returns the reply's host after a parse or the value given to setIp, whichever came last.
     */
    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Port as text; a caller that needs a number must parse it.
     */
    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMessagePhone() {
        return messagePhone;
    }

    public void setMessagePhone(String messagePhone) {
        this.messagePhone = messagePhone;
    }

    public String getCallPhone() {
        return callPhone;
    }

    public void setCallPhone(String callPhone) {
        this.callPhone = callPhone;
    }

    public String getSosAlarmCode() {
        return sosAlarmCode;
    }

    public void setSosAlarmCode(String sosAlarmCode) {
        this.sosAlarmCode = sosAlarmCode;
    }

    public String getSosCancelAlarmCode() {
        return sosCancelAlarmCode;
    }

    public void setSosCancelAlarmCode(String sosCancelAlarmCode) {
        this.sosCancelAlarmCode = sosCancelAlarmCode;
    }

    public String getAssistanceAlarmCode() {
        return assistanceAlarmCode;
    }

    public void setAssistanceAlarmCode(String assistanceAlarmCode) {
        this.assistanceAlarmCode = assistanceAlarmCode;
    }

    public String getAssistanceCancelAlarmCode() {
        return assistanceCancelAlarmCode;
    }

    public void setAssistanceCancelAlarmCode(String assistanceCancelAlarmCode) {
        this.assistanceCancelAlarmCode = assistanceCancelAlarmCode;
    }

    public String getFireAlarmCode() {
        return fireAlarmCode;
    }

    public void setFireAlarmCode(String fireAlarmCode) {
        this.fireAlarmCode = fireAlarmCode;
    }

    public String getFireCancelAlarmCode() {
        return fireCancelAlarmCode;
    }

    public void setFireCancelAlarmCode(String fireCancelAlarmCode) {
        this.fireCancelAlarmCode = fireCancelAlarmCode;
    }

    public String getTestAlarmCode() {
        return testAlarmCode;
    }

    public void setTestAlarmCode(String testAlarmCode) {
        this.testAlarmCode = testAlarmCode;
    }

    public String getBtnFire() {
        return btnFire;
    }

    public void setBtnFire(String btnFire) {
        this.btnFire = btnFire;
    }

    public String getBtnAssistance() {
        return btnAssistance;
    }

    public void setBtnAssistance(String btnAssistance) {
        this.btnAssistance = btnAssistance;
    }

    public String getSosDelayedTimerStartCode() {
        return sosDelayedTimerStartCode;
    }

    public void setSosDelayedTimerStartCode(String sosDelayedTimerStartCode) {
        this.sosDelayedTimerStartCode = sosDelayedTimerStartCode;
    }

    public String getSosDelayedTimerCancelCode() {
        return sosDelayedTimerCancelCode;
    }

    public void setSosDelayedTimerCancelCode(String sosDelayedTimerCancelCode) {
        this.sosDelayedTimerCancelCode = sosDelayedTimerCancelCode;
    }

    public String getSosDelayedRestorationCode() {
        return sosDelayedRestorationCode;
    }

    public void setSosDelayedRestorationCode(String sosDelayedRestorationCode) {
        this.sosDelayedRestorationCode = sosDelayedRestorationCode;
    }

    public String getSosDelayedCode() {
        return sosDelayedCode;
    }

    public void setSosDelayedCode(String sosDelayedCode) {
        this.sosDelayedCode = sosDelayedCode;
    }

    public String getSosDelayedNowCode() {
        return sosDelayedNowCode;
    }

    public void setSosDelayedNowCode(String sosDelayedNowCode) {
        this.sosDelayedNowCode = sosDelayedNowCode;
    }

    public String getSosDelayedMinCode() {
        return sosDelayedMinCode;
    }

    public void setSosDelayedMinCode(String sosDelayedMinCode) {
        this.sosDelayedMinCode = sosDelayedMinCode;
    }

    /**
     * Text built by parseLoginResponse, or whatever setAccountId stored last.
     */
    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getGrupoId() {
        return grupoId;
    }

    public void setGrupoId(String grupoId) {
        this.grupoId = grupoId;
    }

    public String getHomeTitle() {
        return homeTitle;
    }

    public void setHomeTitle(String homeTitle) {
        this.homeTitle = homeTitle;
    }

    public String getSosButtonText() {
        return sosButtonText;
    }

    public void setSosButtonText(String sosButtonText) {
        this.sosButtonText = sosButtonText;
    }

    public String getFireButtonText() {
        return fireButtonText;
    }

    public void setFireButtonText(String fireButtonText) {
        this.fireButtonText = fireButtonText;
    }

    public String getEmergencyButtonText() {
        return emergencyButtonText;
    }

    public void setEmergencyButtonText(String emergencyButtonText) {
        this.emergencyButtonText = emergencyButtonText;
    }

    public String getOnMyWayButtonText() {
        return onMyWayButtonText;
    }

    public void setOnMyWayButtonText(String onMyWayButtonText) {
        this.onMyWayButtonText = onMyWayButtonText;
    }

    public String getIAmHereButtonText() {
        return iAmHereButtonText;
    }

    public void setIAmHereButtonText(String iAmHereButtonText) {
        this.iAmHereButtonText = iAmHereButtonText;
    }

    public String getHomeSubtitle() {
        return homeSubtitle;
    }

    public void setHomeSubtitle(String homeSubtitle) {
        this.homeSubtitle = homeSubtitle;
    }

    public String getCancelButtonText() {
        return cancelButtonText;
    }

    public void setCancelButtonText(String cancelButtonText) {
        this.cancelButtonText = cancelButtonText;
    }

    /**
     * Returns the raw int flag; this class does not turn it into a boolean.
     */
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

    public int getIAmHereButtonVisible() {
        return iAmHereButtonVisible;
    }

    public void setIAmHereButtonVisible(int iAmHereButtonVisible) {
        this.iAmHereButtonVisible = iAmHereButtonVisible;
    }

    public int getAlertsEnabled() {
        return alertsEnabled;
    }

    public void setAlertsEnabled(int alertsEnabled) {
        this.alertsEnabled = alertsEnabled;
    }

    /**
     * Tracking values are returned exactly as stored, with no range checks.
     */
    public int getTrackingInterval() {
        return trackingInterval;
    }

    public void setTrackingInterval(int trackingInterval) {
        this.trackingInterval = trackingInterval;
    }

    public int getTrackingMode() {
        return trackingMode;
    }

    public void setTrackingMode(int trackingMode) {
        this.trackingMode = trackingMode;
    }

    public int getTrackingAccuracy() {
        return trackingAccuracy;
    }

    public void setTrackingAccuracy(int trackingAccuracy) {
        this.trackingAccuracy = trackingAccuracy;
    }

    public int getTrackingDistance() {
        return trackingDistance;
    }

    public void setTrackingDistance(int trackingDistance) {
        this.trackingDistance = trackingDistance;
    }

    public int getTrackingSendInterval() {
        return trackingSendInterval;
    }

    public void setTrackingSendInterval(int trackingSendInterval) {
        this.trackingSendInterval = trackingSendInterval;
    }

    public int getTrackingBatteryLevel() {
        return trackingBatteryLevel;
    }

    public void setTrackingBatteryLevel(int trackingBatteryLevel) {
        this.trackingBatteryLevel = trackingBatteryLevel;
    }

    /**
     * The account's siren for fire and assistance alarms: 1 sounds it, once when the interval is
     * 0, else every interval minutes.
     */
    public int getSirenEnabled() {
        return sirenEnabled;
    }

    public void setSirenEnabled(int sirenEnabled) {
        this.sirenEnabled = sirenEnabled;
    }

    public int getSirenIntervalMinutes() {
        return sirenIntervalMinutes;
    }

    public void setSirenIntervalMinutes(int sirenIntervalMinutes) {
        this.sirenIntervalMinutes = sirenIntervalMinutes;
    }

    public int getOnMyWayTextColor() {
        return onMyWayTextColor;
    }

    public void setOnMyWayTextColor(int onMyWayTextColor) {
        this.onMyWayTextColor = onMyWayTextColor;
    }

    public int getOnMyWayButtonColor() {
        return onMyWayButtonColor;
    }

    public void setOnMyWayButtonColor(int onMyWayButtonColor) {
        this.onMyWayButtonColor = onMyWayButtonColor;
    }

    public int getOnMyWayPanelColor() {
        return onMyWayPanelColor;
    }

    public void setOnMyWayPanelColor(int onMyWayPanelColor) {
        this.onMyWayPanelColor = onMyWayPanelColor;
    }

    public int getAnyControlColor() {
        return anyControlColor;
    }

    public void setAnyControlColor(int anyControlColor) {
        this.anyControlColor = anyControlColor;
    }

    public int getCancelButtonColor() {
        return cancelButtonColor;
    }

    public void setCancelButtonColor(int cancelButtonColor) {
        this.cancelButtonColor = cancelButtonColor;
    }

    public int getButtonsContainerColor() {
        return buttonsContainerColor;
    }

    public void setButtonsContainerColor(int buttonsContainerColor) {
        this.buttonsContainerColor = buttonsContainerColor;
    }

    public int getGroupAlertsColor() {
        return groupAlertsColor;
    }

    public void setGroupAlertsColor(int groupAlertsColor) {
        this.groupAlertsColor = groupAlertsColor;
    }

    public int getGroupAlertsTextColor() {
        return groupAlertsTextColor;
    }

    public void setGroupAlertsTextColor(int groupAlertsTextColor) {
        this.groupAlertsTextColor = groupAlertsTextColor;
    }

    public int getIAmHereButtonColor() {
        return iAmHereButtonColor;
    }

    public void setIAmHereButtonColor(int iAmHereButtonColor) {
        this.iAmHereButtonColor = iAmHereButtonColor;
    }

    public int getOnTheWayHomeButtonColor() {
        return onTheWayHomeButtonColor;
    }

    public void setOnTheWayHomeButtonColor(int onTheWayHomeButtonColor) {
        this.onTheWayHomeButtonColor = onTheWayHomeButtonColor;
    }

    public int getSideMenuButtonColor() {
        return sideMenuButtonColor;
    }

    public void setSideMenuButtonColor(int sideMenuButtonColor) {
        this.sideMenuButtonColor = sideMenuButtonColor;
    }

    public int getWindowButtonColor() {
        return windowButtonColor;
    }

    public void setWindowButtonColor(int windowButtonColor) {
        this.windowButtonColor = windowButtonColor;
    }

    public int getEmergencyCallButtonsColor() {
        return emergencyCallButtonsColor;
    }

    public void setEmergencyCallButtonsColor(int emergencyCallButtonsColor) {
        this.emergencyCallButtonsColor = emergencyCallButtonsColor;
    }

    /**
     * Holds either the int from the reply or the parsed text from the setter, whichever ran last.
     */
    public int getEnvioAudioAuto() {
        return envioAudioAuto;
    }

    /**
     * The media flags arrive as the text of a number (database columns); anything else counts as
     * 0.
     */
    public void setEnvioAudioAuto(String envioAudioAuto) {
        this.envioAudioAuto = QueryBuilder.parseInt(envioAudioAuto, 0);
    }

    public int getEnvioVideoAuto() {
        return envioVideoAuto;
    }

    /**
     * Same text parsing and fallback of 0 as setEnvioAudioAuto.
     */
    public void setEnvioVideoAuto(String envioVideoAuto) {
        this.envioVideoAuto = QueryBuilder.parseInt(envioVideoAuto, 0);
    }

    /**
     * Same parsing as the audio flag; the result lands in envioImagenAuto.
     */
    public void setEnvioImagenAuto(String envioImagenAuto) {
        this.envioImagenAuto = QueryBuilder.parseInt(envioImagenAuto, 0);
    }

    /**
     * Returns the stored list itself, so a caller's changes alter this config; null when the
     * Config had no alerts.
     */
    public ArrayList<ServerConfig> getAlerts() {
        return alerts;
    }

    /**
     * Stores the given list without copying, unlike parseLoginResponse.
     */
    public void setAlerts(ArrayList<ServerConfig> alerts) {
        this.alerts = alerts;
    }

    /**
     * The value set here is read back through getAccentColor.
     */
    public void setAlarmButtonColor(int alarmButtonColor) {
        this.alarmButtonColor = alarmButtonColor;
    }

    /**
     * The accent colour is the alarm button's colour; SessionManager keeps it under one key.
     */
    public int getAccentColor() {
        return alarmButtonColor;
    }

    /**
     * Only parseLoginResponse sets this, so it is false before a parse.
     */
    public boolean getSoundEnabled() {
        return soundEnabled;
    }

    public boolean getVibrationEnabled() {
        return vibrationEnabled;
    }

    /**
     * Null until parseLoginResponse sets it.
     */
    public String getServerName() {
        return serverName;
    }

    public String getServerPhone() {
        return serverPhone;
    }

    /**
     * Before the first login of this process the address saved by the last one is used.
     */
    public String getImagesUrl() {
        return imagesUrl != null ? imagesUrl : SessionManager.getImagesUrl();
    }

    /**
     * 0 until parseLoginResponse runs, as the field is a long with no initializer.
     */
    public long getAwccUserId() {
        return awccUserId;
    }

    public String getAwccToken() {
        return awccToken;
    }

    /**
     * Null until parseLoginResponse copies the reply's config token.
     */
    public String getTranslationToken() {
        return translationToken;
    }

    /**
     * 0 until setSmartPanicId is called; a parse does not touch it.
     */
    public int getSmartPanicId() {
        return smartPanicId;
    }

    public void setSmartPanicId(int smartPanicId) {
        this.smartPanicId = smartPanicId;
    }

    /**
     * Null until setTranslation is called; parseLoginResponse never fills it.
     */
    public TranslationResponse getTranslation() {
        return translation;
    }

    public void setTranslation(TranslationResponse translation) {
        this.translation = translation;
    }

    /**
     * Like the primary translation, set only through its setter and null before that.
     */
    public SecondaryTranslationResponse getSecondaryTranslation() {
        return secondaryTranslation;
    }

    public void setSecondaryTranslation(SecondaryTranslationResponse secondaryTranslation) {
        this.secondaryTranslation = secondaryTranslation;
    }
}
