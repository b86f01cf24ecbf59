/*
 * Stand-in for the Facebook SDK's AccessToken: no Facebook service issues tokens here; a token only
 * marks that the stand-in login (see login.widget.LoginButton) completed.
 */
package com.facebook;

public class AccessToken {

    private static volatile AccessToken currentAccessToken;

    public AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
