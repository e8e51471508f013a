/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging), the base
 * of the app's push service. No push arrives from Google's servers here; subclasses override
 * onMessageReceived and onNewToken, and tests call them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
