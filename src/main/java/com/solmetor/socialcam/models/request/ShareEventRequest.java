/*
 * Wraps one long shareWith value, set only by the constructor.
 */
package com.solmetor.socialcam.models.request;

public class ShareEventRequest {

    private long shareWith;

    public ShareEventRequest(long shareWith) {
        this.shareWith = shareWith;
    }
}
