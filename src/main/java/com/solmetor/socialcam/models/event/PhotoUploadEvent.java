/*
 * Mutable carrier for one photo's upload. Everything is fixed at construction except progress and
 * status. Their setters let one instance follow the photo from queued to done or failed.
 */
package com.solmetor.socialcam.models.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Upload state of one photo, posted on the EventBus. status is 0 queued, 1 uploading, 2 done and
 * 3 failed; progress is a percent.
 */
public class PhotoUploadEvent {
    private String fileName;
    private long pictureTakenTime;
    private String albumId;
    private int privacyType;
    private ArrayList<Long> restrictedUsersList;
    private int progress;
    private int status;

    public PhotoUploadEvent(String fileName, long pictureTakenTime, String albumId, int privacyType, ArrayList<Long> restrictedUsersList, int progress, int status) {
        this.fileName = fileName;
        this.pictureTakenTime = pictureTakenTime;
        this.albumId = albumId;
        this.privacyType = privacyType;
        // The list is stored by reference, not copied. The getter returns that same list typed as
        // List, so changes made by either side are visible to the other.
        this.restrictedUsersList = restrictedUsersList;
        this.progress = progress;
        this.status = status;
    }

    public String getFileName() {
        return fileName;
    }

    public long getPictureTakenTime() {
        return pictureTakenTime;
    }

    public String getAlbumId() {
        return albumId;
    }

    public int getPrivacyType() {
        return privacyType;
    }

    public List<Long> getRestrictedUsersList() {
        return restrictedUsersList;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Nothing here limits the value to 0–100, and status is not tied to it.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
