/*
 * Stand-in for the Facebook SDK's GraphRequest: no Graph API is reachable here. The only request the
 * app makes is "me", and it is answered from the profile set on this machine in the system property
 * "socialcam.facebook.profile", a JSON object such as
 * {"name":"Ann Lee","email":"ann@example.com","picture":"http://127.0.0.1:8080/storage/profiles/a.jpg"}.
 * The answer has the Graph API's shape: a picture URL comes back as picture.data.url.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private final Callback callback;

    /**
     * The path, parameters and method are not read: every request is answered with the profile.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.callback = callback;
    }

    /**
     * Delivers the response to the callback on the main thread. A profile that is not valid JSON
     * gives a response without a JSON object, as a failed request does.
     */
    public void executeAsync() {
        JSONObject profile;
        try {
            profile = new JSONObject(System.getProperty("socialcam.facebook.profile"));
            if (profile.has("picture")) {
                profile.put("picture", new JSONObject().put("data",
                        new JSONObject().put("url", profile.getString("picture"))));
            }
        } catch (JSONException e) {
            profile = null;
        }
        final GraphResponse response = new GraphResponse(profile);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response);
            }
        });
    }

    public interface Callback {

        void onCompleted(GraphResponse response);
    }
}
