/*
 * Carries the account settings that Gson fills from the login answer, as plain fields with getters
 * and no setters, so nothing in this class changes them after parsing. Gson calls the implicit
 * no-argument constructor, so every field initializer runs first and stays whenever its key is
 * absent. That is how the -1, empty-text and visible-1 defaults arise. Values are handed out as
 * stored, with no parsing: numbers that arrive as text stay String, and the two lists are null
 * rather than empty when absent.
 */
package app.login.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The account configuration that the login answers, at the top level ("Config") and inside the
 * SmartPanic section ("config"). Keys are the field names, the main functions come as
 * "FuncionesPrincipales". A missing port, limit or offset is -1; a missing text shown on screen
 * (names, titles, custom codes, landing and terms) is empty, a missing home button is visible
 * (1); other missing values are null, 0 or false. Colours are ARGB ints.
 */
public class AccountConfig {

    @SerializedName("statusCode")
    private String statusCode;
    /**
     * Like retries and delay, this is a raw string and null when absent, so turning it into a
     * number needs a null check and a guard against bad number formats.
     */
    @SerializedName("sessionTimeout")
    private String sessionTimeout;
    @SerializedName("url")
    private String url;
    @SerializedName("host")
    private String host;
    /**
     * -1 marks a missing port, while a sent 0 is kept as 0, so a check for port < 0 tells absent
     * from zero. An explicit JSON null also leaves -1, because Gson does not write null into a
     * primitive field.
     */
    @SerializedName("port")
    private int port = -1;
    @SerializedName("user")
    private String user;
    @SerializedName("retries")
    private String retries;
    @SerializedName("delay")
    private String delay;
    @SerializedName("token")
    private String token;
    @SerializedName("region")
    private String region;
    /**
     * Same -1 rule as port: absent or null gives -1, any sent number replaces it.
     */
    @SerializedName("limit")
    private int limit = -1;
    @SerializedName("label")
    private String label;
    @SerializedName("level")
    private String level;
    @SerializedName("mode")
    private String mode;
    @SerializedName("key")
    private String key;
    /**
     * Same -1 rule as port and limit.
     */
    @SerializedName("offset")
    private int offset = -1;
    @SerializedName("scope")
    private String scope;
    @SerializedName("secret")
    private String secret;
    @SerializedName("prefix")
    private String prefix;
    @SerializedName("suffix")
    private String suffix;
    // The alarm receiver and its event codes (ReaderConfig).
    @SerializedName("email")
    private String email;
    /**
     * Unlike the on-screen texts below, the receiver's contacts and every event code have no
     * initializer, so each is null when its key is absent.
     */
    @SerializedName("messagePhone")
    private String messagePhone;
    @SerializedName("callPhone")
    private String callPhone;
    /**
     * Codes are kept as text exactly as sent, so a code such as "0123" keeps its leading zero.
     */
    @SerializedName("sosAlarmCode")
    private String sosAlarmCode;
    @SerializedName("sosCancelAlarmCode")
    private String sosCancelAlarmCode;
    @SerializedName("assistanceAlarmCode")
    private String assistanceAlarmCode;
    @SerializedName("assistanceCancelAlarmCode")
    private String assistanceCancelAlarmCode;
    @SerializedName("fireAlarmCode")
    private String fireAlarmCode;
    @SerializedName("fireCancelAlarmCode")
    private String fireCancelAlarmCode;
    @SerializedName("testAlarmCode")
    private String testAlarmCode;
    @SerializedName("sosDelayedTimerStartCode")
    private String sosDelayedTimerStartCode;
    @SerializedName("sosDelayedTimerCancelCode")
    private String sosDelayedTimerCancelCode;
    @SerializedName("sosDelayedRestorationCode")
    private String sosDelayedRestorationCode;
    @SerializedName("sosDelayedCode")
    private String sosDelayedCode;
    @SerializedName("sosDelayedNowCode")
    private String sosDelayedNowCode;
    @SerializedName("sosDelayedMinCode")
    private String sosDelayedMinCode;
    // Names and texts shown on screen.
    @SerializedName("btnFire")
    private String btnFire = "";
    /**
     * Each on-screen text starts as "", so a missing key lets a caller test isEmpty() without a
     * null check. An explicit JSON null still replaces the default with null.
     */
    @SerializedName("btnAssistance")
    private String btnAssistance = "";
    @SerializedName("homeTitle")
    private String homeTitle = "";
    @SerializedName("sosButtonText")
    private String sosButtonText = "";
    @SerializedName("fireButtonText")
    private String fireButtonText = "";
    @SerializedName("emergencyButtonText")
    private String emergencyButtonText = "";
    @SerializedName("onMyWayButtonText")
    private String onMyWayButtonText = "";
    @SerializedName("iAmHereButtonText")
    private String iAmHereButtonText = "";
    @SerializedName("homeSubtitle")
    private String homeSubtitle = "";
    @SerializedName("cancelButtonText")
    private String cancelButtonText = "";
    @SerializedName("alertTitle")
    private String alertTitle = "";
    @SerializedName("utilitiesTitle")
    private String utilitiesTitle = "";
    /**
     * The custom codes are "" when absent, while the event codes above are null, so a check
     * written for one kind, null or empty, misses the other.
     */
    @SerializedName("customAlarmCode")
    private String customAlarmCode = "";
    @SerializedName("customAlarmCodeC")
    private String customAlarmCodeC = "";
    @SerializedName("customAlarmCodeD")
    private String customAlarmCodeD = "";
    @SerializedName("dealerCode")
    private String dealerCode = "";
    // Media sent with an alarm, home layout, colours and tracking.
    @SerializedName("envioAudioAuto")
    private int envioAudioAuto;
    /**
     * The media flags are ints that default to 0 when absent, and any sent number is kept
     * unchanged.
     */
    @SerializedName("envioVideoAuto")
    private int envioVideoAuto;
    @SerializedName("envioImagenAuto")
    private int envioImagenAuto;
    /**
     * 0 when the key is missing.
     */
    @SerializedName("alertsEnabled")
    private int alertsEnabled;
    /**
     * The tracking values are plain ints, 0 when absent. No unit is attached here, so a caller
     * using a value as a period or a distance must guard against 0.
     */
    @SerializedName("trackingInterval")
    private int trackingInterval;
    @SerializedName("trackingMode")
    private int trackingMode;
    @SerializedName("trackingAccuracy")
    private int trackingAccuracy;
    @SerializedName("trackingDistance")
    private int trackingDistance;
    @SerializedName("trackingSendInterval")
    private int trackingSendInterval;
    @SerializedName("trackingBatteryLevel")
    private int trackingBatteryLevel;
    @SerializedName("sirenEnabled")
    private int sirenEnabled;
    /**
     * 0 when absent, so scheduling with this value needs a guard against a zero interval.
     */
    @SerializedName("sirenIntervalMinutes")
    private int sirenIntervalMinutes;
    /**
     * Colours default to 0, which in ARGB has alpha 0, fully transparent, so an unset colour hides
     * rather than falling back. The JSON must send the signed int: opaque red 0xFFFF0000 arrives
     * as -65536, while 4278190080 is beyond int range and fails the parse.
     */
    @SerializedName("alarmButtonColor")
    private int alarmButtonColor;
    @SerializedName("onMyWayTextColor")
    private int onMyWayTextColor;
    @SerializedName("onMyWayButtonColor")
    private int onMyWayButtonColor;
    @SerializedName("onMyWayPanelColor")
    private int onMyWayPanelColor;
    @SerializedName("anyControlColor")
    private int anyControlColor;
    @SerializedName("cancelButtonColor")
    private int cancelButtonColor;
    @SerializedName("buttonsContainerColor")
    private int buttonsContainerColor;
    @SerializedName("groupAlertsColor")
    private int groupAlertsColor;
    @SerializedName("groupAlertsTextColor")
    private int groupAlertsTextColor;
    @SerializedName("iAmHereButtonColor")
    private int iAmHereButtonColor;
    @SerializedName("onTheWayHomeButtonColor")
    private int onTheWayHomeButtonColor;
    @SerializedName("sideMenuButtonColor")
    private int sideMenuButtonColor;
    @SerializedName("windowButtonColor")
    private int windowButtonColor;
    @SerializedName("emergencyCallButtonsColor")
    private int emergencyCallButtonsColor;
    /**
     * buttonType and userType are 0 when absent.
     */
    @SerializedName("buttonType")
    private int buttonType;
    @SerializedName("userType")
    private int userType;
    /**
     * A sent 0 replaces this 1, while a missing key or a JSON null keeps it.
     */
    @SerializedName("sosButtonVisible")
    private int sosButtonVisible = 1;
    @SerializedName("fireButtonVisible")
    private int fireButtonVisible = 1;
    @SerializedName("emergencyButtonVisible")
    private int emergencyButtonVisible = 1;
    @SerializedName("onMyWayButtonVisible")
    private int onMyWayButtonVisible = 1;
    @SerializedName("iAmHereButtonVisible")
    private int iAmHereButtonVisible = 1;
    // Sections of the notification centre: 0 hides the messages, the chats.
    @SerializedName("messagesEnabled")
    private int messagesEnabled;
    /**
     * FeatureFlags returns this value, and returns 0 itself when there is no login answer, so
     * chats stay hidden both when the key is absent and before a login.
     */
    @SerializedName("chatEnabled")
    private int chatEnabled;
    /**
     * Unlike the int flags beside them, these are booleans and false when absent. The JSON needs
     * true or false here, since a numeric 1 would fail the parse.
     */
    @SerializedName("soundEnabled")
    private boolean soundEnabled;
    @SerializedName("vibrationEnabled")
    private boolean vibrationEnabled;
    // The dealer's area: the polygon as "lat,lng;lat,lng;...".
    @SerializedName("geocercaName")
    private String geocercaName;
    /**
     * 0 when absent.
     */
    @SerializedName("geocercaDispersion")
    private int geocercaDispersion;
    /**
     * Null when absent, so splitting it needs a null check first. An empty string split on ";"
     * yields one empty pair rather than none.
     */
    @SerializedName("geocercaCoords")
    private String geocercaCoords;
    // Pages the app opens: the landing page, the terms text and the terms page.
    @SerializedName("landingUrl")
    private String landingUrl = "";
    /**
     * Like landingUrl, "" when absent, while serverUrl below has no initializer and is null.
     */
    @SerializedName("licenseText")
    private String licenseText = "";
    @SerializedName("serverUrl")
    private String serverUrl;
    // The custom alert buttons: name, description (the alert code), url and port (0 opens the
    // url inside the app).
    @SerializedName("alerts")
    private List<ServerConfig> alerts;
    /**
     * This is the only key that differs from its field name. Like alerts, the list is null when
     * the key is missing.
     */
    @SerializedName("FuncionesPrincipales")
    private List<MainFunction> mainFunctions;

    /**
     * Every getter returns its field as stored, with no conversion and no default other than the
     * initializers above.
     */
    public String getStatusCode() {
        return statusCode;
    }

    public String getSessionTimeout() {
        return sessionTimeout;
    }

    public String getUrl() {
        return url;
    }

    public String getHost() {
        return host;
    }

    /**
     * -1 when the login answer had no port.
     */
    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getRetries() {
        return retries;
    }

    public String getDelay() {
        return delay;
    }

    public String getToken() {
        return token;
    }

    public String getRegion() {
        return region;
    }

    /**
     * -1 when absent.
     */
    public int getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }

    public String getLevel() {
        return level;
    }

    public String getMode() {
        return mode;
    }

    public String getKey() {
        return key;
    }

    /**
     * -1 when absent.
     */
    public int getOffset() {
        return offset;
    }

    public String getScope() {
        return scope;
    }

    public String getSecret() {
        return secret;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * Null when absent.
     */
    public String getEmail() {
        return email;
    }

    public String getMessagePhone() {
        return messagePhone;
    }

    public String getCallPhone() {
        return callPhone;
    }

    /**
     * Null when absent, unlike getCustomAlarmCode, which gives "".
     */
    public String getSosAlarmCode() {
        return sosAlarmCode;
    }

    public String getSosCancelAlarmCode() {
        return sosCancelAlarmCode;
    }

    public String getAssistanceAlarmCode() {
        return assistanceAlarmCode;
    }

    public String getAssistanceCancelAlarmCode() {
        return assistanceCancelAlarmCode;
    }

    public String getFireAlarmCode() {
        return fireAlarmCode;
    }

    public String getFireCancelAlarmCode() {
        return fireCancelAlarmCode;
    }

    public String getTestAlarmCode() {
        return testAlarmCode;
    }

    public String getSosDelayedTimerStartCode() {
        return sosDelayedTimerStartCode;
    }

    public String getSosDelayedTimerCancelCode() {
        return sosDelayedTimerCancelCode;
    }

    public String getSosDelayedRestorationCode() {
        return sosDelayedRestorationCode;
    }

    public String getSosDelayedCode() {
        return sosDelayedCode;
    }

    public String getSosDelayedNowCode() {
        return sosDelayedNowCode;
    }

    public String getSosDelayedMinCode() {
        return sosDelayedMinCode;
    }

    /**
     * "" when absent.
     */
    public String getBtnFire() {
        return btnFire;
    }

    public String getBtnAssistance() {
        return btnAssistance;
    }

    public String getHomeTitle() {
        return homeTitle;
    }

    public String getSosButtonText() {
        return sosButtonText;
    }

    public String getFireButtonText() {
        return fireButtonText;
    }

    public String getEmergencyButtonText() {
        return emergencyButtonText;
    }

    public String getOnMyWayButtonText() {
        return onMyWayButtonText;
    }

    public String getIAmHereButtonText() {
        return iAmHereButtonText;
    }

    public String getHomeSubtitle() {
        return homeSubtitle;
    }

    public String getCancelButtonText() {
        return cancelButtonText;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public String getUtilitiesTitle() {
        return utilitiesTitle;
    }

    /**
     * "" when absent.
     */
    public String getCustomAlarmCode() {
        return customAlarmCode;
    }

    public String getCustomAlarmCodeC() {
        return customAlarmCodeC;
    }

    public String getCustomAlarmCodeD() {
        return customAlarmCodeD;
    }

    public String getDealerCode() {
        return dealerCode;
    }

    public int getEnvioAudioAuto() {
        return envioAudioAuto;
    }

    public int getEnvioVideoAuto() {
        return envioVideoAuto;
    }

    public int getEnvioImagenAuto() {
        return envioImagenAuto;
    }

    public int getAlertsEnabled() {
        return alertsEnabled;
    }

    public int getTrackingInterval() {
        return trackingInterval;
    }

    public int getTrackingMode() {
        return trackingMode;
    }

    public int getTrackingAccuracy() {
        return trackingAccuracy;
    }

    public int getTrackingDistance() {
        return trackingDistance;
    }

    public int getTrackingSendInterval() {
        return trackingSendInterval;
    }

    public int getTrackingBatteryLevel() {
        return trackingBatteryLevel;
    }

    public int getSirenEnabled() {
        return sirenEnabled;
    }

    public int getSirenIntervalMinutes() {
        return sirenIntervalMinutes;
    }

    /**
     * 0, fully transparent, when absent.
     */
    public int getAlarmButtonColor() {
        return alarmButtonColor;
    }

    public int getOnMyWayTextColor() {
        return onMyWayTextColor;
    }

    public int getOnMyWayButtonColor() {
        return onMyWayButtonColor;
    }

    public int getOnMyWayPanelColor() {
        return onMyWayPanelColor;
    }

    public int getAnyControlColor() {
        return anyControlColor;
    }

    public int getCancelButtonColor() {
        return cancelButtonColor;
    }

    public int getButtonsContainerColor() {
        return buttonsContainerColor;
    }

    public int getGroupAlertsColor() {
        return groupAlertsColor;
    }

    public int getGroupAlertsTextColor() {
        return groupAlertsTextColor;
    }

    public int getIAmHereButtonColor() {
        return iAmHereButtonColor;
    }

    public int getOnTheWayHomeButtonColor() {
        return onTheWayHomeButtonColor;
    }

    public int getSideMenuButtonColor() {
        return sideMenuButtonColor;
    }

    public int getWindowButtonColor() {
        return windowButtonColor;
    }

    public int getEmergencyCallButtonsColor() {
        return emergencyCallButtonsColor;
    }

    public int getButtonType() {
        return buttonType;
    }

    public int getUserType() {
        return userType;
    }

    /**
     * 1 unless the server sent another value.
     */
    public int getSosButtonVisible() {
        return sosButtonVisible;
    }

    public int getFireButtonVisible() {
        return fireButtonVisible;
    }

    public int getEmergencyButtonVisible() {
        return emergencyButtonVisible;
    }

    public int getOnMyWayButtonVisible() {
        return onMyWayButtonVisible;
    }

    public int getIAmHereButtonVisible() {
        return iAmHereButtonVisible;
    }

    /**
     * 0 when absent.
     */
    public int getMessagesEnabled() {
        return messagesEnabled;
    }

    public int getChatEnabled() {
        return chatEnabled;
    }

    /**
     * false when absent.
     */
    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public String getGeocercaName() {
        return geocercaName;
    }

    public int getGeocercaDispersion() {
        return geocercaDispersion;
    }

    /**
     * Null when absent.
     */
    public String getGeocercaCoords() {
        return geocercaCoords;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public String getLicenseText() {
        return licenseText;
    }

    /**
     * Null when absent; the other page getters give "".
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Returns the list Gson built rather than a copy, so a change a caller makes shows in every
     * later call. Null when the key was absent.
     */
    public List<ServerConfig> getAlerts() {
        return alerts;
    }

    /**
     * Same list and null rules as getAlerts.
     */
    public List<MainFunction> getMainFunctions() {
        return mainFunctions;
    }
}
