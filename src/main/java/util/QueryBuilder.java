package util;

import android.net.Uri;

import app.login.model.LoginResponse;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.HashMap;
import java.util.Locale;

import xf.AlarmTypes;

/**
 * Query strings for the server's URLs and the parsing of the values that come back in them.
 */
public class QueryBuilder {

    /**
     * The authentication parameter of the logged-in account, "Oauth_Token=<token>", led by "?"
     * when it starts the query (first) and by "&" when it follows other parameters. Empty before a
     * login has given a token.
     */
    public static String build(boolean first) {
        LoginResponse loginResponse = RenvaTroApplication.getLoginResponse();
        String token = loginResponse == null ? null : loginResponse.getConfigToken();
        if (token == null || token.isEmpty()) {
            return "";
        }
        return (first ? "?" : "&") + "Oauth_Token=" + Uri.encode(token);
    }

    public static String buildParams(boolean first) {
        return build(first);
    }

    public static String buildQuery(boolean first) {
        return build(first);
    }

    public static String buildSuffix(boolean first) {
        return build(first);
    }

    public static String getExtraParams(boolean first) {
        return build(first);
    }

    public static String getQueryParams(boolean first) {
        return build(first);
    }

    public static String getUrlParams(boolean first) {
        return build(first);
    }

    /**
     * Reads the connection code of a QR or a link, "/<server>:<port>/<name>/<phone>" with an
     * optional "/<account>/<group>" after it, e.g. "/https://alarmas.example:8443/Ana/1155550000".
     * The map holds protocol ("https:", the scheme with its colon), ip, port, name and phone; a part
     * the code lacks is "" and a server given without a scheme gets AlarmTypes.scheme.
     */
    public static HashMap<String, String> parseCode(String code) {
        HashMap<String, String> map = new HashMap<>();
        map.put("protocol", "");
        map.put("ip", "");
        map.put("port", "");
        map.put("name", "");
        map.put("phone", "");
        if (code == null) {
            return map;
        }

        String rest = code.trim();
        if (rest.startsWith("/")) {
            rest = rest.substring(1);
        }
        String protocol = AlarmTypes.scheme + ":";
        int schemeEnd = rest.indexOf("://");
        if (schemeEnd > 0) {
            protocol = rest.substring(0, schemeEnd + 1);
            rest = rest.substring(schemeEnd + 3);
        }

        String[] parts = rest.split("/");
        String server = parts[0];
        int portStart = server.lastIndexOf(':');
        if (server.isEmpty()) {
            return map;
        }
        map.put("protocol", protocol.toLowerCase(Locale.US));
        if (portStart > 0) {
            map.put("ip", server.substring(0, portStart));
            map.put("port", server.substring(portStart + 1));
        } else {
            map.put("ip", server);
        }
        if (parts.length > 1) {
            map.put("name", parts[1]);
        }
        if (parts.length > 2) {
            map.put("phone", parts[2]);
        }
        return map;
    }

    /**
     * True in the trial edition of the app, which is installed under its own application id
     * (containing "try") and connects to the demonstration servers.
     */
    public static boolean isTrialApp() {
        return RenvaTroApplication.getInstance().getPackageName().toLowerCase(Locale.US).contains("try");
    }

    /**
     * Returns value as an int, or defaultValue when value is null, blank or not a whole number.
     */
    public static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
