package com.solmetor.socialcam.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIdService extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseIdService";

    /**
     * Called when the InstanceID token is updated or initially generated.
     */
    @Override
    public void onTokenRefresh() {
        // The token reaches only the debug log and the empty method below. Nothing here sends it
        // to a server.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Does nothing; the token is not sent anywhere.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }
}
