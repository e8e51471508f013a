/*
 * Builds a search URL for the multimedia table and runs it synchronously with OkHttp on the job
 * executor. The filter is a JSON array holding one object that matches rec_iid, URL-encoded,
 * followed by the query string from QueryBuilder.build(false). Each element of the reply's "rows"
 * becomes a MediaItem, in server order. Success sends onSuccess and then onComplete on the UI
 * thread, while a failure sends only onError.
 */
package media;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import attachments.MediaItem;
import callback.ResponseCallback;
import http.HttpClientProvider;
import okhttp3.Request;
import okhttp3.Response;
import security.SecurityProvider;
import services.AppServices;
import util.QueryBuilder;
import utils.ApiConfig;

/**
 * The photos, videos and recordings of an event: the rows of the server's table multimedia with the
 * event's rec_iid, each with its type (JPG, MP4 or MP3) in "tipo" and its address in "url". Runs on
 * the services' job executor and answers on their UI thread.
 */
public class EventMediaRequest {

    private final AppServices services;
    private final SecurityProvider securityProvider;
    private final String recIid;

    public EventMediaRequest(AppServices services, SecurityProvider securityProvider, String recIid) {
        this.services = services;
        this.securityProvider = securityProvider;
        this.recIid = recIid;
    }

    /**
     * Only IOException and JSONException reach onError. When either is thrown, onComplete is not
     * called.
     */
    public void execute(ResponseCallback<List<MediaItem>> callback) {
        services.getJobExecutor().execute(() -> {
            try {
                List<MediaItem> items = fetch();
                services.getUiThread().execute(() -> {
                    callback.onSuccess(items);
                    callback.onComplete();
                });
            } catch (IOException | JSONException e) {
                services.getUiThread().execute(() -> callback.onError(e));
            }
        });
    }

    private List<MediaItem> fetch() throws IOException, JSONException {
        // For recIid "42" the filter is [{"property":"rec_iid","value":"42"}], and Uri.encode
        // escapes it for use in the query string.
        JSONArray filter = new JSONArray().put(new JSONObject().put("property", "rec_iid").put("value", recIid));
        Request.Builder request = new Request.Builder()
                .url(ApiConfig.getBaseUrl() + "/rest/search/multimedia?filter=" + Uri.encode(filter.toString()) + QueryBuilder.build(false));
        String token = securityProvider.getToken();
        // The token is sent as the whole header value, with no scheme prefix added. It is left out
        // when null or empty.
        if (token != null && !token.isEmpty()) {
            request.header("Authorization", token);
        }
        // try-with-resources closes the response on every path, including the throws below.
        try (Response response = HttpClientProvider.getClient().newCall(request.build()).execute()) {
            // A non-2xx reply becomes an IOException such as "HTTP 404", so the caller sees it
            // through onError.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // A reply without "rows", or any row lacking "tipo" or "url", throws JSONException, so
            // one bad row fails the whole list.
            JSONArray rows = new JSONObject(response.body().string()).getJSONArray("rows");
            List<MediaItem> items = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                items.add(new MediaItem(rows.getJSONObject(i).getString("tipo"), rows.getJSONObject(i).getString("url")));
            }
            return items;
        }
    }
}
