/*
 * Pairs a phone number with a confirmation code; both are set only by the constructor and have no
 * getters.
 */
package com.solmetor.socialcam.models.request;

public class RegistrationConfirmationRequest {

    private String phoneNumber;
    private String confirmationCode;

    public RegistrationConfirmationRequest(String phoneNumber, String confirmationCode) {
        this.phoneNumber = phoneNumber;
        this.confirmationCode = confirmationCode;
    }
}
