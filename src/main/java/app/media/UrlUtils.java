/*
 * Removes one query parameter from a URL on the configured server and returns only its path and
 * remaining query; URLs on any other host come back unchanged.
 */
package app.media;

import android.net.Uri;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Set;

public class UrlUtils {
    public static String stripQueryParam(String url, String param) throws MalformedURLException {
        String u;
        try {
            u = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            u = url;
        }
        // If UTF-8 decoding fails, the raw string is parsed instead; a malformed result throws
        // MalformedURLException to the caller.
        URL furl = new URL(u);
        String mHost = furl.getHost();
        String configHost = RenvaTroApplication.getServerConfig().getIp();
        // The host check runs only when both hosts are known; a different host returns the
        // original, still-encoded URL rather than a path.
        if (mHost != null && configHost != null &&
                !furl.getHost().contentEquals(RenvaTroApplication.getServerConfig().getIp()))
            return url;

        String pathAndQuery;
        String path;

        path = furl.getPath();
        Uri uri = Uri.parse(u);
        if (uri.getQueryParameter(param) != null) {
            StringBuilder sb = new StringBuilder();
            Set<String> keys = uri.getQueryParameterNames();
            int i = 0;
            for (String key : keys) {
                if (!key.contentEquals(param)) {
                    sb.append(key).append("=").append(uri.getQueryParameter(key));
                    if (i < keys.size() - 1) {
                        sb.append("&");
                    }
                }
                i++;
            }
            pathAndQuery = path + (sb.toString().isEmpty() ? "" : "?" + sb.toString());
        } else {
            // Without the parameter, the decoded query is kept whole.
            pathAndQuery = path + (furl.getQuery() == null ? "" : "?" + furl.getQuery());
        }
        return pathAndQuery;
    }
}
