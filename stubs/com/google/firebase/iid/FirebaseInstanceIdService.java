/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceIdService: the Service the push host calls when
 * the token changes. No host runs here; the token never changes.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
