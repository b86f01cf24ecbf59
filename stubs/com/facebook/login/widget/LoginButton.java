/*
 * Stand-in for the Facebook SDK's LoginButton: a Button, inflatable from XML. No Facebook service is
 * reachable here, so a click completes the login only when a profile is set on this machine in the
 * system property "socialcam.facebook.profile" (see com.facebook.GraphRequest): the callback then gets
 * onSuccess with a new current AccessToken. Without the property it gets onError.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Not kept: the profile set on this machine answers whatever is asked for.
     */
    public void setReadPermissions(String... permissions) {
    }

    /**
     * The login completes on the click itself, so the callback manager takes no part.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (System.getProperty("socialcam.facebook.profile") == null) {
                    callback.onError(new FacebookException(
                            "No Facebook profile is set on this machine (socialcam.facebook.profile)"));
                    return;
                }
                AccessToken accessToken = new AccessToken();
                AccessToken.setCurrentAccessToken(accessToken);
                callback.onSuccess(new LoginResult(accessToken));
            }
        });
    }
}
