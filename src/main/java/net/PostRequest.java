package net;

import http.RequestCallback;
import network.HttpRequest;
import network.RequestMode;

/**
 * A POST of the body with the given content type; threading and callback as in HttpRequest.
 */
public class PostRequest extends HttpRequest {

    public PostRequest(String url, String contentType, String body, String token, RequestCallback callback) {
        super("POST", url, contentType, body, token, callback);
    }

    public PostRequest(String url, String contentType, String body, RequestCallback callback, RequestMode mode) {
        super("POST", url, contentType, body, null, callback);
    }
}
