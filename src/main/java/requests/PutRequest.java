package requests;

import http.RequestCallback;
import network.HttpRequest;

/**
 * A PUT of the body with the given content type; threading and callback as in HttpRequest.
 */
public class PutRequest extends HttpRequest {

    public PutRequest(String url, String contentType, String body, String token, RequestCallback callback) {
        super("PUT", url, contentType, body, token, callback);
    }
}
