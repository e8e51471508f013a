package utils;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.application.ServerSettings;

/**
 * The address of the server's REST services: the configured host (with its scheme) and port.
 */
public class ApiConfig {

    public static String getBaseUrl() {
        ServerSettings server = RenvaTroApplication.getServerConfig();
        return server.getIp() + ":" + server.getPort();
    }
}
