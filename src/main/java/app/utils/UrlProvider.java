package app.utils;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/**
 * The server's address as the app's requests start: host with its scheme, ":", port.
 */
public class UrlProvider {

    public static String getServerUrl() {
        return RenvaTroApplication.getServerConfig().getIp() + ":" + RenvaTroApplication.getServerConfig().getPort();
    }
}
