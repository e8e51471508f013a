package api;

import callback.ResponseCallback;

/**
 * Button lookups of the V.ALRT pairing, answering the JSON text {"total":N,"rows":[...]}.
 */
public interface ValrtConnector {

    /**
     * The button record of the phone with the given device id.
     */
    void findButtonByDevice(ResponseCallback callback, String host, int port, String deviceId, String token);

    /**
     * The record of the button with the given Bluetooth address.
     */
    void findButtonByAddress(ResponseCallback callback, String host, int port, String address, String token);
}
