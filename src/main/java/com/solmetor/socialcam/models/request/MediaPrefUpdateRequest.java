/*
 * Wraps one int privacy type, set by the constructor, with no getter.
 */
package com.solmetor.socialcam.models.request;

public class MediaPrefUpdateRequest {

    private int privacyType;

    public MediaPrefUpdateRequest(int privacyType) {
        this.privacyType = privacyType;
    }
}
