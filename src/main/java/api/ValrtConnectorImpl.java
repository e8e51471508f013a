/*
 * Looks up V.ALRT button records by building the URL with the Flic pairing's search builder,
 * either by the phone's device id (srb_spimei) or by the button address (srb_button_uuid). Both
 * lookups go through search, which runs one HTTP request and maps its result onto the
 * ResponseCallback.
 */
package api;

import java.io.IOException;

import callback.ResponseCallback;
import http.RequestCallback;
import network.HttpRequest;
import yb.ButtonApiImpl;

/**
 * The same searches of the server's buttons as the Flic pairing's.
 */
public class ValrtConnectorImpl implements ValrtConnector {

    @Override
    public void findButtonByDevice(ResponseCallback callback, String host, int port, String deviceId, String token) {
        search(callback, ButtonApiImpl.searchUrl(host, port, "srb_spimei", deviceId), token);
    }

    @Override
    public void findButtonByAddress(ResponseCallback callback, String host, int port, String address, String token) {
        search(callback, ButtonApiImpl.searchUrl(host, port, "srb_button_uuid", address), token);
    }

    @SuppressWarnings("unchecked")
    private void search(final ResponseCallback callback, String url, String token) {
        new HttpRequest(url, token, new RequestCallback() {
            @Override
            public void onResult(boolean result, String response) {
                // On success the raw body goes to onSuccess and then onComplete runs. On failure,
                // onError gets an IOException whose message is the response text, and onComplete
                // is not called.
                if (result) {
                    callback.onSuccess(response);
                    callback.onComplete();
                } else {
                    callback.onError(new IOException(response));
                }
            }
        }).execute();
    }
}
