/*
 * Describes an uploaded file to the backend; BackgroundUploadService sets path to images/ plus the
 * file name, and time difference to milliseconds since the picture was taken.
 */
package com.solmetor.socialcam.models.request;

import java.util.ArrayList;

public class MediaUploadRequest {

    private String path;
    private long timeDifference;
    private ArrayList<Long> restrictedUserIds;
    private int privacyType;

    public MediaUploadRequest(String path, long timeDifference, ArrayList<Long> restrictedUserIds, int privacyType) {
        this.path = path;
        this.timeDifference = timeDifference;
        this.restrictedUserIds = restrictedUserIds;
        this.privacyType = privacyType;
    }
}
