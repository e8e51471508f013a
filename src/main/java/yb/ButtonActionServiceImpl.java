/*
 * Creates and updates button-to-action records in the server's button table over REST.
 * associateButton POSTs a new record to the table, and updateButtonAssociation PUTs to the record
 * named by associationId. Both build a JSON body from the srb_ fields. A shared callback passes
 * the response text to onResult on success or calls onError on failure.
 */
package yb;

import callback.ServiceCallback;
import http.RequestCallback;
import net.PostRequest;
import requests.PutRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ButtonActionServiceImpl implements ButtonActionService {

    private static final String CONTENT_TYPE = "application/json";

    @Override
    public void associateButton(ServiceCallback callback, String host, int port, String buttonAddress, String action,
                                String buttonName, String deviceId, String token) {
        JSONObject body = new JSONObject();
        try {
            // The field names are the table's columns, the same ones ButtonApiImpl searches on
            // (srb_button_uuid, srb_spimei).
            body.put("srb_button_uuid", buttonAddress);
            body.put("srb_action", action);
            body.put("srb_name", buttonName);
            body.put("srb_spimei", deviceId);
        } catch (JSONException e) {
            // On a JSONException the caller gets onError and no request is sent.
            callback.onError();
            return;
        }
        String url = host + ":" + port + "/rest/" + ButtonApiImpl.TABLE + "/";
        new PostRequest(url, CONTENT_TYPE, body.toString(), token, answer(callback)).execute();
    }

    @Override
    public void updateButtonAssociation(ServiceCallback callback, String host, int port, String associationId,
                                        String buttonAddress, String action, String recordId, String deviceId, String token) {
        JSONObject body = new JSONObject();
        try {
            // The update carries the record's Id in the body as well as associationId in the URL,
            // and sends no srb_name.
            body.put("Id", recordId);
            body.put("srb_button_uuid", buttonAddress);
            body.put("srb_action", action);
            body.put("srb_spimei", deviceId);
        } catch (JSONException e) {
            callback.onError();
            return;
        }
        String url = host + ":" + port + "/rest/" + ButtonApiImpl.TABLE + "/" + associationId;
        new PutRequest(url, CONTENT_TYPE, body.toString(), token, answer(callback)).execute();
    }

    /**
     * Adapts the HTTP callback to the service callback; both requests use it.
     */
    private RequestCallback answer(final ServiceCallback callback) {
        return new RequestCallback() {
            @Override
            public void onResult(boolean result, String response) {
                if (result) {
                    callback.onResult(response);
                } else {
                    callback.onError();
                }
            }
        };
    }
}
