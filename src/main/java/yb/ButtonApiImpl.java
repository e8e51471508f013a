package yb;

import android.net.Uri;

import org.json.JSONObject;

import hf.ResponseListener;
import http.RequestCallback;
import network.HttpRequest;

/**
 * Searches the server's table of buttons, whose rows hold the button (srb_button_uuid), the phone
 * that owns it (srb_spimei) and the alarm it raises (srb_action).
 */
public class ButtonApiImpl implements ButtonApi {

    static final String TABLE = "smartpanicbutton";

    @Override
    public void findButton(ResponseListener listener, String host, int port, String imei, String token) {
        search(listener, searchUrl(host, port, "srb_spimei", imei), token);
    }

    @Override
    public void findButtonByUuid(ResponseListener listener, String host, int port, String buttonUuid, String token) {
        search(listener, searchUrl(host, port, "srb_button_uuid", buttonUuid), token);
    }

    /**
     * The search of the rows whose property has the value.
     */
    public static String searchUrl(String host, int port, String property, String value) {
        String filter = "[{\"property\":\"" + property + "\",\"value\":" + JSONObject.quote(value) + "}]";
        return host + ":" + port + "/rest/search/" + TABLE + "?filter=" + Uri.encode(filter);
    }

    private void search(final ResponseListener listener, String url, String token) {
        new HttpRequest(url, token, new RequestCallback() {
            @Override
            public void onResult(boolean result, String response) {
                if (result) {
                    listener.onSuccess(response);
                } else {
                    listener.onError();
                }
            }
        }).execute();
    }
}
