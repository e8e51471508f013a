package http;

import network.HttpRequest;
import network.RequestMode;

/**
 * Sends the body as a PUT, the update of the record that the url names; threading and callback as
 * in HttpRequest.
 */
public class JsonUploadRequest extends HttpRequest {

    public JsonUploadRequest(String url, String contentType, String body, RequestCallback callback, RequestMode mode) {
        super("PUT", url, contentType, body, null, callback);
    }
}
