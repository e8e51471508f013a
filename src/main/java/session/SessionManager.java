/*
 * Persists each session value under its own key in the session preferences file: numbers and texts
 * as they are, the login reply and the two translation replies as Gson JSON. Every setter uses
 * apply, so the next read sees the change at once while the disk write happens in the background.
 * Getters never fail on an absent key; they return a default instead: an empty string for texts, 1
 * for the button visibility flags, 0 for other numbers and the login time, and null for the
 * JSON-backed objects. SessionPreferences.init must have run before any call, or the shared
 * preferences field is still null.
 */
package session;

import static session.SessionPreferences.preferences;

import com.google.gson.Gson;

import app.login.model.LoginResponse;
import response.SecondaryTranslationResponse;
import response.TranslationResponse;

/**
 * What the last login left behind, kept across restarts in the session preferences file
 * (SessionPreferences): the login reply and the time it was stored, the home screen's buttons,
 * texts and colours, tracking values, translations and the values the heartbeat sends.
 * RenvaTroApplication writes them after a login and reads them back at start.
 */
public class SessionManager {

    /**
     * Key of the login reply's JSON; Session.isLoggedIn treats its absence as logged out, so
     * removing it, as clear does, logs the user out.
     */
    private static final String LOGIN_RESPONSE = "loginResponse";
    /**
     * Key of the store time, written in the same edit as the reply so the two change together.
     */
    private static final String LOGIN_TIME = "loginTime";
    /**
     * Keys of the two translation replies' JSON; a null write removes the key, which
     * getTranslation and getSecondaryTranslation then report as null.
     */
    private static final String TRANSLATION = "translation";
    private static final String SECONDARY_TRANSLATION = "secondaryTranslation";

    /**
     * Deserialises the stored JSON on every call, so each caller gets its own new object; editing
     * it changes nothing stored until it is passed back to setLoginResponse.
     */
    public static LoginResponse getLoginResponse() {
        String json = preferences.getString(LOGIN_RESPONSE, null);
        // A missing key means no login was stored or it was cleared; the text "null", which Gson
        // writes when setLoginResponse gets null, also parses back to null.
        return json == null ? null : new Gson().fromJson(json, LoginResponse.class);
    }

    /**
     * Also records when the login was stored (getLoginTime).
     */
    public static void setLoginResponse(LoginResponse loginResponse) {
        // Reply and time go in one editor, so they are applied together; the time is when this
        // call runs, so every store, a repeated login included, moves getLoginTime forward.
        preferences.edit()
                .putString(LOGIN_RESPONSE, new Gson().toJson(loginResponse))
                .putLong(LOGIN_TIME, System.currentTimeMillis())
                .apply();
    }

    /**
     * Milliseconds since the epoch of the last stored login, 0 when there is none.
     */
    public static long getLoginTime() {
        // clear removes this key together with the reply, so a logged-out session also reads 0
        // here.
        return preferences.getLong(LOGIN_TIME, 0);
    }

    /**
     * The user type of the stored login's configuration, 0 without one.
     */
    public static int getUserType() {
        // Parses the stored JSON again; e.g. a stored login whose config is null gives 0, the same
        // as having no login at all, so 0 can't tell the two apart.
        LoginResponse loginResponse = getLoginResponse();
        return loginResponse == null || loginResponse.getConfig() == null ? 0 : loginResponse.getConfig().getUserType();
    }

    public static String getTelIdKey() {
        // Empty string when no key is stored; a null passed to setTelIdKey removes the key and
        // reads back as empty too.
        return preferences.getString("telIdKey", "");
    }

    public static void setTelIdKey(String telIdKey) {
        preferences.edit().putString("telIdKey", telIdKey).apply();
    }

    public static String getImagesUrl() {
        // Empty string until set; no check is made that the stored value is a URL.
        return preferences.getString("imagesUrl", "");
    }

    public static void setImagesUrl(String imagesUrl) {
        preferences.edit().putString("imagesUrl", imagesUrl).apply();
    }

    /**
     * The accent colour is the alarm button's colour: it is stored under the key
     * getAlarmButtonColor reads.
     */
    public static void setAccentColor(int accentColor) {
        preferences.edit().putInt("alarmButtonColor", accentColor).apply();
    }

    public static int getAlarmButtonColor() {
        return preferences.getInt("alarmButtonColor", 0);
    }

    /**
     * Every visibility flag defaults to 1, unlike the other numbers here, so before a login stores
     * them each home-screen button reads as visible.
     */
    public static int getSosButtonVisible() {
        return preferences.getInt("sosButtonVisible", 1);
    }

    public static void setSosButtonVisible(int sosButtonVisible) {
        preferences.edit().putInt("sosButtonVisible", sosButtonVisible).apply();
    }

    public static int getEmergencyButtonVisible() {
        // Same default of 1 as the SOS flag; each flag has its own key, so each button can be
        // hidden on its own.
        return preferences.getInt("emergencyButtonVisible", 1);
    }

    public static void setEmergencyButtonVisible(int emergencyButtonVisible) {
        preferences.edit().putInt("emergencyButtonVisible", emergencyButtonVisible).apply();
    }

    public static int getFireButtonVisible() {
        return preferences.getInt("fireButtonVisible", 1);
    }

    public static void setFireButtonVisible(int fireButtonVisible) {
        preferences.edit().putInt("fireButtonVisible", fireButtonVisible).apply();
    }

    public static int getOnMyWayButtonVisible() {
        return preferences.getInt("onMyWayButtonVisible", 1);
    }

    public static void setOnMyWayButtonVisible(int onMyWayButtonVisible) {
        preferences.edit().putInt("onMyWayButtonVisible", onMyWayButtonVisible).apply();
    }

    public static int getIAmHereButtonVisible() {
        return preferences.getInt("iAmHereButtonVisible", 1);
    }

    public static void setIAmHereButtonVisible(int iAmHereButtonVisible) {
        preferences.edit().putInt("iAmHereButtonVisible", iAmHereButtonVisible).apply();
    }

    public static String getHomeTitle() {
        // Texts default to an empty string, never null, so callers can test isEmpty directly.
        return preferences.getString("homeTitle", "");
    }

    public static void setHomeTitle(String homeTitle) {
        // A null text passed here removes the key rather than storing null, so the getter returns
        // the empty default again.
        preferences.edit().putString("homeTitle", homeTitle).apply();
    }

    public static String getSosButtonText() {
        return preferences.getString("sosButtonText", "");
    }

    public static void setSosButtonText(String sosButtonText) {
        preferences.edit().putString("sosButtonText", sosButtonText).apply();
    }

    public static String getFireButtonText() {
        return preferences.getString("fireButtonText", "");
    }

    public static void setFireButtonText(String fireButtonText) {
        preferences.edit().putString("fireButtonText", fireButtonText).apply();
    }

    public static String getEmergencyButtonText() {
        return preferences.getString("emergencyButtonText", "");
    }

    public static void setEmergencyButtonText(String emergencyButtonText) {
        preferences.edit().putString("emergencyButtonText", emergencyButtonText).apply();
    }

    public static String getOnMyWayButtonText() {
        return preferences.getString("onMyWayButtonText", "");
    }

    public static void setOnMyWayButtonText(String onMyWayButtonText) {
        preferences.edit().putString("onMyWayButtonText", onMyWayButtonText).apply();
    }

    public static String getIAmHereButtonText() {
        return preferences.getString("iAmHereButtonText", "");
    }

    public static void setIAmHereButtonText(String iAmHereButtonText) {
        preferences.edit().putString("iAmHereButtonText", iAmHereButtonText).apply();
    }

    public static String getHomeSubtitle() {
        return preferences.getString("homeSubtitle", "");
    }

    public static void setHomeSubtitle(String homeSubtitle) {
        preferences.edit().putString("homeSubtitle", homeSubtitle).apply();
    }

    public static String getCancelButtonText() {
        return preferences.getString("cancelButtonText", "");
    }

    public static void setCancelButtonText(String cancelButtonText) {
        preferences.edit().putString("cancelButtonText", cancelButtonText).apply();
    }

    public static int getAlertsEnabled() {
        // Defaults to 0, unlike the visibility flags, so this stays 0 until a value is stored.
        return preferences.getInt("alertsEnabled", 0);
    }

    public static void setAlertsEnabled(int alertsEnabled) {
        preferences.edit().putInt("alertsEnabled", alertsEnabled).apply();
    }

    public static int getTrackingInterval() {
        // The tracking values are stored as given, with no range check; each reads 0 until set,
        // and again after clear, so a caller using one as a period or distance gets 0 back
        // unchanged.
        return preferences.getInt("trackingInterval", 0);
    }

    public static void setTrackingInterval(int trackingInterval) {
        preferences.edit().putInt("trackingInterval", trackingInterval).apply();
    }

    public static int getTrackingMode() {
        return preferences.getInt("trackingMode", 0);
    }

    public static void setTrackingMode(int trackingMode) {
        preferences.edit().putInt("trackingMode", trackingMode).apply();
    }

    public static int getTrackingAccuracy() {
        return preferences.getInt("trackingAccuracy", 0);
    }

    public static void setTrackingAccuracy(int trackingAccuracy) {
        preferences.edit().putInt("trackingAccuracy", trackingAccuracy).apply();
    }

    public static int getTrackingDistance() {
        return preferences.getInt("trackingDistance", 0);
    }

    public static void setTrackingDistance(int trackingDistance) {
        preferences.edit().putInt("trackingDistance", trackingDistance).apply();
    }

    public static int getTrackingSendInterval() {
        return preferences.getInt("trackingSendInterval", 0);
    }

    public static void setTrackingSendInterval(int trackingSendInterval) {
        preferences.edit().putInt("trackingSendInterval", trackingSendInterval).apply();
    }

    public static int getTrackingBatteryLevel() {
        return preferences.getInt("trackingBatteryLevel", 0);
    }

    public static void setTrackingBatteryLevel(int trackingBatteryLevel) {
        preferences.edit().putInt("trackingBatteryLevel", trackingBatteryLevel).apply();
    }

    public static int getOnMyWayTextColor() {
        // Colours are kept as plain ints; read as an Android colour int, the default 0 is fully
        // transparent.
        return preferences.getInt("onMyWayTextColor", 0);
    }

    public static void setOnMyWayTextColor(int onMyWayTextColor) {
        preferences.edit().putInt("onMyWayTextColor", onMyWayTextColor).apply();
    }

    public static int getOnMyWayButtonColor() {
        return preferences.getInt("onMyWayButtonColor", 0);
    }

    public static void setOnMyWayButtonColor(int onMyWayButtonColor) {
        preferences.edit().putInt("onMyWayButtonColor", onMyWayButtonColor).apply();
    }

    public static int getOnMyWayPanelColor() {
        return preferences.getInt("onMyWayPanelColor", 0);
    }

    public static void setOnMyWayPanelColor(int onMyWayPanelColor) {
        preferences.edit().putInt("onMyWayPanelColor", onMyWayPanelColor).apply();
    }

    public static int getAnyControlColor() {
        return preferences.getInt("anyControlColor", 0);
    }

    public static void setAnyControlColor(int anyControlColor) {
        preferences.edit().putInt("anyControlColor", anyControlColor).apply();
    }

    public static int getCancelButtonColor() {
        return preferences.getInt("cancelButtonColor", 0);
    }

    public static void setCancelButtonColor(int cancelButtonColor) {
        preferences.edit().putInt("cancelButtonColor", cancelButtonColor).apply();
    }

    public static int getButtonsContainerColor() {
        return preferences.getInt("buttonsContainerColor", 0);
    }

    public static void setButtonsContainerColor(int buttonsContainerColor) {
        preferences.edit().putInt("buttonsContainerColor", buttonsContainerColor).apply();
    }

    public static int getGroupAlertsColor() {
        return preferences.getInt("groupAlertsColor", 0);
    }

    public static void setGroupAlertsColor(int groupAlertsColor) {
        preferences.edit().putInt("groupAlertsColor", groupAlertsColor).apply();
    }

    public static int getGroupAlertsTextColor() {
        return preferences.getInt("groupAlertsTextColor", 0);
    }

    public static void setGroupAlertsTextColor(int groupAlertsTextColor) {
        preferences.edit().putInt("groupAlertsTextColor", groupAlertsTextColor).apply();
    }

    public static int getIAmHereButtonColor() {
        return preferences.getInt("iAmHereButtonColor", 0);
    }

    public static void setIAmHereButtonColor(int iAmHereButtonColor) {
        preferences.edit().putInt("iAmHereButtonColor", iAmHereButtonColor).apply();
    }

    public static int getOnTheWayHomeButtonColor() {
        return preferences.getInt("onTheWayHomeButtonColor", 0);
    }

    public static void setOnTheWayHomeButtonColor(int onTheWayHomeButtonColor) {
        preferences.edit().putInt("onTheWayHomeButtonColor", onTheWayHomeButtonColor).apply();
    }

    public static int getSideMenuButtonColor() {
        return preferences.getInt("sideMenuButtonColor", 0);
    }

    public static void setSideMenuButtonColor(int sideMenuButtonColor) {
        preferences.edit().putInt("sideMenuButtonColor", sideMenuButtonColor).apply();
    }

    public static int getWindowButtonColor() {
        return preferences.getInt("windowButtonColor", 0);
    }

    public static void setWindowButtonColor(int windowButtonColor) {
        preferences.edit().putInt("windowButtonColor", windowButtonColor).apply();
    }

    public static int getEmergencyCallButtonsColor() {
        return preferences.getInt("emergencyCallButtonsColor", 0);
    }

    public static void setEmergencyCallButtonsColor(int emergencyCallButtonsColor) {
        preferences.edit().putInt("emergencyCallButtonsColor", emergencyCallButtonsColor).apply();
    }

    public static TranslationResponse getTranslation() {
        // Parsed anew on each call like the login; null before any translation is stored and after
        // LanguageSetup.reset or clear.
        String json = preferences.getString(TRANSLATION, null);
        return json == null ? null : new Gson().fromJson(json, TranslationResponse.class);
    }

    public static void setTranslation(TranslationResponse translation) {
        // A null translation writes a null string, which removes the key instead of storing the
        // text "null".
        preferences.edit().putString(TRANSLATION, translation == null ? null : new Gson().toJson(translation)).apply();
    }

    public static SecondaryTranslationResponse getSecondaryTranslation() {
        String json = preferences.getString(SECONDARY_TRANSLATION, null);
        // Same scheme as getTranslation under its own key, so either translation can be present
        // without the other.
        return json == null ? null : new Gson().fromJson(json, SecondaryTranslationResponse.class);
    }

    public static void setSecondaryTranslation(SecondaryTranslationResponse translation) {
        // LanguageSetup.reset clears this together with the primary translation.
        preferences.edit().putString(SECONDARY_TRANSLATION, translation == null ? null : new Gson().toJson(translation)).apply();
    }

    /**
     * Neighbourhood mode of the heartbeat's configuration; 1 shows the group on the environment
     * map.
     */
    public static int getModoVecinal() {
        // Reads 0, not 1, until the heartbeat's value is stored.
        return preferences.getInt("modoVecinal", 0);
    }

    public static void setModoVecinal(int modoVecinal) {
        preferences.edit().putInt("modoVecinal", modoVecinal).apply();
    }

    /**
     * The heartbeat's extra buttons flag; 1 enables the utilities (the alert buttons).
     */
    public static int getBtnExtras() {
        // Reads 0 until stored, so the utilities stay off until the heartbeat sets 1.
        return preferences.getInt("btnExtras", 0);
    }

    public static void setBtnExtras(int btnExtras) {
        preferences.edit().putInt("btnExtras", btnExtras).apply();
    }

    /**
     * The heartbeat's polls flag; 1 shows the polls in the notification centre.
     */
    public static int getBtnEncuestas() {
        // Reads 0 until stored, so the polls stay hidden until the heartbeat sets 1.
        return preferences.getInt("btnEncuestas", 0);
    }

    public static void setBtnEncuestas(int btnEncuestas) {
        preferences.edit().putInt("btnEncuestas", btnEncuestas).apply();
    }

    /**
     * Forgets the session: the login, everything above and the button state Session keeps in the
     * same file.
     */
    public static void clear() {
        // Empties the whole session file in memory at once, so isLoggedIn turns false on the next
        // call while the disk write follows in the background; the server prefs and the CONFIG
        // prefs are other files and keep their values.
        preferences.edit().clear().apply();
    }
}
