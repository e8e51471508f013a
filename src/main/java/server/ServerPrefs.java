package server;

import static server.ServerPreferences.preferences;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/**
 * The server the app logs in to, and the credentials it logs in with: the registered name and
 * phone, which ServerSettings keeps. The URL holds the scheme and host, e.g. "http://127.0.0.1";
 * the port is kept apart.
 */
public class ServerPrefs {

    public static String getServerUrl() {
        return preferences.getString("serverUrl", "");
    }

    public static void setServerUrl(String serverUrl) {
        preferences.edit().putString("serverUrl", serverUrl).apply();
    }

    public static void setServerPort(String serverPort) {
        preferences.edit().putString("serverPort", serverPort).apply();
    }

    public static String getUsername() {
        return RenvaTroApplication.getServerConfig().getUsername();
    }

    public static String getPassword() {
        return RenvaTroApplication.getServerConfig().getPassword();
    }
}
