package yb;

import hf.ResponseListener;

/**
 * Looks up the server's button records, answering the JSON text {"total":N,"rows":[...]}.
 */
public interface ButtonApi {

    /**
     * The button record of the phone with the given IMEI.
     */
    void findButton(ResponseListener listener, String host, int port, String imei, String token);

    /**
     * The record of the button with the given uuid, whose srb_spimei names the phone that owns it.
     */
    void findButtonByUuid(ResponseListener listener, String host, int port, String buttonUuid, String token);
}
