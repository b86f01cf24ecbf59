package com.solmetor.socialcam.firebase.service;

import android.util.Log;

import com.solmetor.socialcam.utils.FirebaseUtils;
import com.solmetor.socialcam.utils.SessionManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();

    /**
     * Called when the InstanceID token is updated or initially generated.
     */
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");

        // Saving reg id to shared preferences
        storeRegIdInPref(refreshedToken);
        // sending reg id to your server
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Sends the token to the server, or marks it to be sent later
     * when no auth token is set yet.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        Log.e(TAG, "sendToServerIfAuthTokenAvailable");
        SessionManager sessionManager = new SessionManager(getApplicationContext());

        // "not available" is the value that means no auth token is set. The flag records that the
        // device token still has to be sent, and no request is made without auth.
        if (sessionManager.getAuthToken().equalsIgnoreCase(SessionManager.NOT_AVAILABLE)) {
            Log.e(TAG, "Auth token is not yet set. Skipping device token update request.");
            sessionManager.setShouldSendDeviceTokenToServer(true);
            return;
        }
        FirebaseUtils.sendDeviceTokenToServer(token, sessionManager);
    }

    /**
     * store device token in preference
     * @param deviceToken the token to store
     */
    private void storeRegIdInPref(final String deviceToken) {
        new SessionManager(getApplicationContext())
                .setDeviceToken(deviceToken);
        Log.e(TAG, "Device token stored");
    }
}
