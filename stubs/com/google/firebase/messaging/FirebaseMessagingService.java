/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the Service the push host hands
 * messages to. No host runs here; a test plays its part by calling onMessageReceived with a
 * RemoteMessage it builds.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
