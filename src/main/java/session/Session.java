package session;

import static session.SessionPreferences.preferences;

import app.login.model.LoginResponse;
import xf.AlarmTypes;

/**
 * The panic button paired with this phone, kept in the session preferences file
 * (SessionPreferences), so a logout (SessionManager.clear) forgets it too: its address, name and
 * ids, whether it is paired and associated on the server, and the action a press raises.
 */
public class Session {

    private static final String ACTION = "buttonAction";
    private static final String ASSOCIATED = "buttonAssociated";
    private static final String ASSOCIATION_ID = "buttonAssociationId";
    private static final String PAIRED = "buttonPaired";
    private static final String VALRT_PAIRED = "valrtButtonPaired";
    private static final String BUTTON_ADDRESS = "buttonAddress";
    private static final String BUTTON_NAME = "buttonName";
    private static final String BUTTON_UUID = "buttonUuid";
    private static final String BUTTON_ID = "buttonId";
    private static final String BT_BUTTON_UUID = "btButtonUuid";
    private static final String BT_BUTTON_NAME = "btButtonName";

    /**
     * A login is stored (SessionManager).
     */
    public static boolean isLoggedIn() {
        return SessionManager.getLoginResponse() != null;
    }

    /**
     * A button is paired: a Flic button (isPaired), a V.ALRT button (isButtonPaired), or a
     * Bluetooth (Garnet, KBeacon) button whose address is saved. An account whose buttons are
     * Garnet or KBeacon ones counts before that too: their service (START_SCAN) pairs the first.
     */
    public static boolean isButtonActive() {
        LoginResponse login = SessionManager.getLoginResponse();
        int buttonType = login == null || login.getConfig() == null ? 0 : login.getConfig().getButtonType();
        return isPaired() || isButtonPaired() || isPanicButtonConfigured()
                || buttonType == AlarmTypes.GARNET || buttonType == AlarmTypes.KBEACON;
    }

    public static String getAction() {
        return preferences.getString(ACTION, "");
    }

    public static void setAction(String action) {
        preferences.edit().putString(ACTION, action).apply();
    }

    public static boolean isAssociated() {
        return preferences.getBoolean(ASSOCIATED, false);
    }

    public static void setAssociated(boolean associated) {
        preferences.edit().putBoolean(ASSOCIATED, associated).apply();
    }

    public static String getAssociationId() {
        return preferences.getString(ASSOCIATION_ID, "");
    }

    public static void setAssociationId(String associationId) {
        preferences.edit().putString(ASSOCIATION_ID, associationId).apply();
    }

    /**
     * A Flic button went through the pairing wizard.
     */
    public static boolean isPaired() {
        return preferences.getBoolean(PAIRED, false);
    }

    public static void setPaired(boolean paired) {
        preferences.edit().putBoolean(PAIRED, paired).apply();
    }

    /**
     * A V.ALRT button was found and assigned to this phone.
     */
    public static boolean isButtonPaired() {
        return preferences.getBoolean(VALRT_PAIRED, false);
    }

    public static void setButtonPaired(boolean paired) {
        preferences.edit().putBoolean(VALRT_PAIRED, paired).apply();
    }

    public static String getButtonAddress() {
        return preferences.getString(BUTTON_ADDRESS, "");
    }

    public static void setButtonAddress(String buttonAddress) {
        preferences.edit().putString(BUTTON_ADDRESS, buttonAddress).apply();
    }

    public static String getButtonName() {
        return preferences.getString(BUTTON_NAME, "");
    }

    public static void setButtonName(String buttonName) {
        preferences.edit().putString(BUTTON_NAME, buttonName).apply();
    }

    public static void setButtonUuid(String buttonUuid) {
        preferences.edit().putString(BUTTON_UUID, buttonUuid).apply();
    }

    public static void setButtonId(String buttonId) {
        preferences.edit().putString(BUTTON_ID, buttonId).apply();
    }

    public static String getBtButtonUuid() {
        return preferences.getString(BT_BUTTON_UUID, "");
    }

    public static void setBtButtonUuid(String btButtonUuid) {
        preferences.edit().putString(BT_BUTTON_UUID, btButtonUuid).apply();
    }

    public static void setBtButtonName(String btButtonName) {
        preferences.edit().putString(BT_BUTTON_NAME, btButtonName).apply();
    }

    /**
     * A Bluetooth button's address is saved (setBtButtonUuid).
     */
    public static boolean isPanicButtonConfigured() {
        return !getBtButtonUuid().isEmpty();
    }
}
