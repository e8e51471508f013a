package tasks;

import android.net.Uri;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import app.alerts.ResultCallback;
import network.HttpRequest;
import requests.PutRequest;
import util.QueryBuilder;

/**
 * After a login, writes this device's push token into its row of the group's devices
 * (smartpaniccuenta, found by IMEI), so that the group's "I am here" pushes reach it. The
 * callback, if any, gets whether the token was stored.
 */
public class PushTokenUploadTask {

    public void start(ResultCallback callback) {
        String pushToken = RenvaTroApplication.getConfig().getPushToken();
        if (pushToken == null || pushToken.isEmpty()) {
            finish(callback, false);
            return;
        }
        String server = RenvaTroApplication.getServerConfig().getIp() + ":" + RenvaTroApplication.getServerConfig().getPort();
        String token = RenvaTroApplication.getInstance().getAwccToken();
        String filter = "[{\"property\":\"Imei\",\"value\":" + JSONObject.quote(RenvaTroApplication.getConfig().getImei()) + "}]";
        new HttpRequest(server + "/rest/search/smartpaniccuenta?filter=" + Uri.encode(filter) + QueryBuilder.build(false), token, (success, response) -> {
            try {
                JSONArray rows = success ? new JSONObject(response).getJSONArray("rows") : new JSONArray();
                if (rows.length() == 0) {
                    finish(callback, false);
                    return;
                }
                JSONObject device = new JSONObject();
                device.put("tel_cpushtoken", pushToken);
                device.put("tel_ctipo", "ANDROID");
                new PutRequest(server + "/rest/smartpaniccuenta/" + rows.getJSONObject(0).get("Id") + QueryBuilder.build(true),
                        "application/json", device.toString(), token, (stored, reply) -> finish(callback, stored)).execute();
            } catch (Exception e) {
                finish(callback, false);
            }
        }).execute();
    }

    private static void finish(ResultCallback callback, boolean stored) {
        if (callback != null) {
            callback.onResult(stored);
        }
    }
}
