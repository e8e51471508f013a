package pc;

import java.io.IOException;

import app.executor.JobExecutor;
import app.ui.UiThread;
import http.HttpClientProvider;
import io.reactivex.Single;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Tells whether a server answers: GET of its root ("<scheme>://host:port/"). The answer's text
 * comes back on the main thread, or the error when the server can't be reached or refuses.
 */
public class ConnectionTester {

    public static void testConnection(String url, DisposableSingleObserver<String> callback) {
        Single.fromCallable(() -> {
            Request request = new Request.Builder().url(url + "/").build();
            try (Response response = HttpClientProvider.getClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                return response.body().string();
            }
        })
                .subscribeOn(Schedulers.from(JobExecutor.getInstance()))
                .observeOn(Schedulers.from(UiThread.getInstance()))
                .subscribe(callback);
    }
}
