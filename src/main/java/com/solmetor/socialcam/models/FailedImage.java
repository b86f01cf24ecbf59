/*
 * Holds the settings of one image upload that did not complete: source path, album id, numeric
 * privacy code, capture time, restricted user ids, an uploaded flag and a status string. Every
 * field is a plain read/write property with no validation.
 */
package com.solmetor.socialcam.models;

import java.util.ArrayList;

public class FailedImage {
    /**
     * The constructor does not set this, so it stays 0 until setId is called.
     */
    private int id;
    private String src;
    private String albumId;
    private int privacyType;
    private long timeTaken;
    /**
     * The constructor stores the caller's list itself, so later changes the caller makes to that
     * list show through getRestrictedUserIds.
     */
    private ArrayList<Long> restrictedUserIds;
    private boolean uploaded;
    private String status;

    /**
     * Accepts null for every reference argument; nothing here checks privacyType against the
     * PrivacyType codes.
     */
    public FailedImage(String src, String albumId, int privacyType, long timeTaken, ArrayList<Long> restrictedUserIds, boolean uploaded, String status) {
        this.src = src;
        this.albumId = albumId;
        this.privacyType = privacyType;
        this.timeTaken = timeTaken;
        this.restrictedUserIds = restrictedUserIds;
        this.uploaded = uploaded;
        this.status = status;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public String getSrc() {
        return src;
    }

    public String getStatus() {
        return status;
    }

    public long getTimeTaken() {
        return timeTaken;
    }

    public void setTimeTaken(long timeTaken) {
        this.timeTaken = timeTaken;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public int getPrivacyType() {
        return privacyType;
    }

    public void setPrivacyType(int privacyType) {
        this.privacyType = privacyType;
    }

    public ArrayList<Long> getRestrictedUserIds() {
        return restrictedUserIds;
    }

    public void setRestrictedUserIds(ArrayList<Long> restrictedUserIds) {
        this.restrictedUserIds = restrictedUserIds;
    }
}
