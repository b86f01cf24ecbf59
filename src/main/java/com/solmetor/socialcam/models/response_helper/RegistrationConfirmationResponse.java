/*
 * Carries a User with a token string behind getters; nothing here assigns either field.
 */
package com.solmetor.socialcam.models.response_helper;

import com.solmetor.socialcam.models.User;

public class RegistrationConfirmationResponse {

    private User user;
    private String token;

    public User getUser() {
        return user;
    }

    public String getToken() {
        return token;
    }
}
