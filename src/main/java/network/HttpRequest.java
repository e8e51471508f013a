/*
 * Despite the class doc, subclasses can pass any method, content type and body through the
 * protected constructor. execute builds the OkHttp request on the JobExecutor, keeps the Call so
 * cancel can abort it, and reads the reply body as a string. It then posts the success flag and
 * that text to the UiThread. cancelled is checked twice, before the call runs and again on the UI
 * thread before the callback, so a cancelled request never reaches the callback.
 */
package network;

import java.io.IOException;

import app.executor.JobExecutor;
import app.ui.UiThread;
import http.HttpClientProvider;
import http.RequestCallback;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A GET of the url, run on the JobExecutor; the result reaches the callback on the main thread,
 * unless the request was cancelled. A token goes in the Authorization header.
 */
public class HttpRequest {

    private final String method;
    private final String url;
    private final String contentType;
    private final String body;
    private final String token;
    private final RequestCallback callback;
    /**
     * The Call and the flag are volatile because execute's worker thread writes them while cancel
     * may run on another thread.
     */
    private volatile Call call;
    private volatile boolean cancelled;

    public HttpRequest(String url, String token, RequestCallback callback) {
        this("GET", url, null, null, token, callback);
    }

    public HttpRequest(String url, RequestCallback callback, RequestMode mode) {
        this("GET", url, null, null, null, callback);
    }

    protected HttpRequest(String method, String url, String contentType, String body, String token, RequestCallback callback) {
        this.method = method;
        this.url = url;
        this.contentType = contentType;
        this.body = body;
        this.token = token;
        this.callback = callback;
    }

    public void execute() {
        JobExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                String response;
                try {
                    Request.Builder request = new Request.Builder().url(url);
                    if (body != null) {
                        // The method and body are applied only when a body is given. Without a
                        // body the builder's default GET is sent.
                        request.method(method, RequestBody.create(MediaType.parse(contentType.trim()), body));
                    }
                    if (token != null && !token.isEmpty()) {
                        request.header("Authorization", token);
                    }
                    call = HttpClientProvider.getClient().newCall(request.build());
                    // A cancel that arrives before this point returns without calling or
                    // delivering anything. A cancel that arrives later aborts the Call, and the
                    // IOException it causes is then suppressed at delivery.
                    if (cancelled) {
                        return;
                    }
                    // Closing the reply releases the connection. The body is read even when the
                    // status is not 2xx, so the server's error text reaches the callback with
                    // result false.
                    try (Response reply = call.execute()) {
                        result = reply.isSuccessful();
                        response = reply.body().string();
                    }
                } catch (IOException | IllegalArgumentException e) {
                    // On failure, such as no network or an invalid url (IllegalArgumentException),
                    // the callback gets result false and the exception's text in place of a body.
                    response = e.toString();
                }
                deliver(result, response);
            }
        });
    }

    public void cancel() {
        cancelled = true;
        if (call != null) {
            call.cancel();
        }
    }

    private void deliver(final boolean result, final String response) {
        UiThread.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The check runs on the UI thread, so a cancel made after delivery was posted but
                // before it ran still suppresses the callback.
                if (!cancelled) {
                    callback.onResult(result, response);
                }
            }
        });
    }
}
