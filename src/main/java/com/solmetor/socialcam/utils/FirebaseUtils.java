/*
 * Holds two Firebase-related helpers. One makes sure a Firebase user exists by signing in
 * anonymously on a background thread when none is signed in. The other sends the device token
 * through Retrofit's putDeviceToken with the session's auth token. It clears the session's "should
 * send token" flag only on a 2xx response, so a failed or rejected attempt leaves that flag
 * unchanged.
 */
package com.solmetor.socialcam.utils;

import android.support.annotation.NonNull;
import android.util.Log;

import com.solmetor.socialcam.models.request.DeviceTokenRequest;
import com.google.firebase.auth.FirebaseAuth;

import needle.Needle;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FirebaseUtils {

    private static final String TAG = FirebaseUtils.class.getSimpleName();

    public static void loginToFirebaseIfNeeded() {
        Needle.onBackgroundThread().execute(new Runnable() {
            @Override
            public void run() {
                // FirebaseAuth.getInstance throws IllegalStateException when Firebase has not been
                // initialized, which the catch below absorbs.
                FirebaseAuth mAuth = FirebaseAuth.getInstance();
                try {
                    if (mAuth.getCurrentUser() == null) {
                        // The returned sign-in task is not awaited, so this method does not report
                        // whether sign-in succeeded.
                        mAuth.signInAnonymously();
                    }
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                }
            }
        });
    }

    public static void sendDeviceTokenToServer(final String latestToken, final SessionManager sessionManager) {
        Retrofit retrofit = ApiUtils.getInstance().getRetrofit();
        RetrofitApiInterface apiInterface = retrofit.create(RetrofitApiInterface.class);
        DeviceTokenRequest tokenRequest = new DeviceTokenRequest(latestToken);
        Call<ResponseBody> call = apiInterface.putDeviceToken(sessionManager.getAuthToken(), tokenRequest);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                Log.e(TAG, "Token update response code : " + response.code());
                // isSuccessful means a code from 200 to 299.
                if (response.isSuccessful()) {
                    sessionManager.setShouldSendDeviceTokenToServer(false);
                }
                if (response.body() != null) {
                    try {
                        response.body().close();        // need to close if response body is not null
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // Nothing in the session changes here, so the send flag keeps its earlier value.
                Log.e(TAG, "token update failed");
            }
        });
    }
}
