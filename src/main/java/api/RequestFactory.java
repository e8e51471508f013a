/*
 * Hands out the ApiClient service built and cached by ApiClientFactory for the current server
 * setting.
 */
package api;

import network.RequestMode;

public class RequestFactory {

    public static ApiClient createClient(RequestMode mode) {
        return ApiClientFactory.getInstance().getService(ApiClient.class);
    }
}
