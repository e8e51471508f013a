/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging): a push message's
 * data. Tests build one from a map and hand it to the service's onMessageReceived.
 */
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
