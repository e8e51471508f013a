package loaders;

import android.content.Intent;
import android.net.Uri;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import http.RequestCallback;
import network.HttpRequest;
import network.RequestMode;
import util.QueryBuilder;

/**
 * Step 2 after a login: the device's inbox messages (table mensajes). Unread ones light the
 * notification badges of the home screen (NOTIFICATION_FILTER with showBadge).
 */
public class MailLoader {

    private static final int STEP = 2;

    public void load(final LoaderListener listener) {
        String url = RenvaTroApplication.getServerConfig().getIp() + ":" + RenvaTroApplication.getServerConfig().getPort()
                + "/rest/search/mensajes?limit=1000&filter="
                + Uri.encode("[{\"property\":\"Imei\",\"value\":\"" + RenvaTroApplication.getConfig().getImei() + "\"}]")
                + QueryBuilder.build(false);
        new HttpRequest(url, new RequestCallback() {
            @Override
            public void onResult(boolean success, String response) {
                boolean unread = false;
                try {
                    if (!success) {
                        throw new IllegalStateException(response);
                    }
                    JSONArray rows = new JSONObject(response).getJSONArray("rows");
                    for (int i = 0; i < rows.length(); i++) {
                        unread |= !rows.getJSONObject(i).optBoolean("read", false);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError();
                    }
                    return;
                }
                if (unread) {
                    Intent intent = new Intent("NOTIFICATION_FILTER");
                    intent.putExtra("showBadge", true);
                    RenvaTroApplication.getInstance().sendBroadcast(intent);
                }
                if (listener != null) {
                    listener.onLoaded(STEP);
                }
            }
        }, RequestMode.HYBRID).execute();
    }
}
