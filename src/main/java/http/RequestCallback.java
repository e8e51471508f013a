package http;

/**
 * Called on the main thread with whether the request succeeded (HTTP 2xx) and the response text,
 * or on failure the error text; the text is never null.
 */
public interface RequestCallback {
    void onResult(boolean result, String response);
}
