/*
 * The contract of a queued packet. It gives the body and content type to send and a key that names
 * it. It also carries the state, listener and sent flag that the sending side keeps on it.
 */
package sending;

import request.PushCallback;

/**
 * A packet that a PacketQueue sends through its PacketTransport.
 */
public interface AlarmRequest {
    String getPayload();

    String getContentType();

    String getKey();

    void setState(int state);

    int getState();

    String getAlternatePayload();

    void reportSendError();

    void sendAlarm();

    PushCallback getListener();

    void setListener(PushCallback listener);

    void setSent(boolean sent);

    void reportReceived();

    boolean isSent();
}
