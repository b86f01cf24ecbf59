/*
 * Describes an action by name on an album given by a long id; the two constants name actions,
 * though the constructor accepts any string.
 */
package com.solmetor.socialcam.models.event;

public class PhotoEvent {
    public static final String ACTION_PHOTO_COUNT = "photoCount";
    public static final String ACTION_UPLOAD = "upload";
    private String action;
    /**
     * A long here, whereas UploadImage and FailedImage keep album ids as String.
     */
    private long albumId;

    public PhotoEvent(String action, long albumId) {
        this.action = action;
        this.albumId = albumId;
    }

    public String getAction() {
        return action;
    }

    public long getAlbumId() {
        return albumId;
    }
}
