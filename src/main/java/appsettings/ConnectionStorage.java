package appsettings;

import static appsettings.AppPreferences.preferences;

/**
 * The server address and port last typed on the first connection step, kept in the app's
 * preferences file (AppPreferences.init must have run).
 */
public class ConnectionStorage {

    public static String getIp() {
        return preferences.getString("connectionIp", "");
    }

    public static void saveIp(String ip) {
        preferences.edit().putString("connectionIp", ip).apply();
    }

    public static String getPort() {
        return preferences.getString("connectionPort", "");
    }

    public static void savePort(String port) {
        preferences.edit().putString("connectionPort", port).apply();
    }
}
