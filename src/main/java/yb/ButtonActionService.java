package yb;

import callback.ServiceCallback;

/**
 * Stores on the server which alarm a paired button raises. The result is the stored record as JSON
 * text, with its "Id".
 */
public interface ButtonActionService {

    void associateButton(ServiceCallback callback, String host, int port, String buttonAddress, String action,
                         String buttonName, String deviceId, String token);

    void updateButtonAssociation(ServiceCallback callback, String host, int port, String associationId,
                                 String buttonAddress, String action, String recordId, String deviceId, String token);
}
