/*
 * Carries the inputs for one photo upload: file name, time taken, album id, numeric privacy code,
 * the ids of users restricted from the photo, and an attached PhotoUploadEvent. Every field is
 * mutable through a setter, and nothing here validates values.
 */
package com.solmetor.socialcam.models;

import com.solmetor.socialcam.models.event.PhotoUploadEvent;

import java.util.ArrayList;

public class UploadImage {
    private String fileName;
    private long pictureTakenTime;
    private String albumId;
    private int privacyType;
    /**
     * Stored by reference from the constructor or setter, so the caller's later edits to the list
     * are visible here.
     */
    private ArrayList<Long> restrictedUsersId;
    /**
     * Attached to this upload; this class only stores and returns it.
     */
    private PhotoUploadEvent photoUploadEvent;

    /**
     * Accepts null for every reference argument and any int as the privacy code.
     */
    public UploadImage(String fileName, long pictureTakenTime, String albumId, int privacyType, ArrayList<Long> restrictedUsersId, PhotoUploadEvent photoUploadEvent) {
        this.fileName = fileName;
        this.pictureTakenTime = pictureTakenTime;
        this.albumId = albumId;
        this.privacyType = privacyType;
        this.restrictedUsersId = restrictedUsersId;
        this.photoUploadEvent = photoUploadEvent;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getPictureTakenTime() {
        return pictureTakenTime;
    }

    public void setPictureTakenTime(long pictureTakenTime) {
        this.pictureTakenTime = pictureTakenTime;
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

    public PhotoUploadEvent getPhotoUploadEvent() {
        return photoUploadEvent;
    }

    public void setPhotoUploadEvent(PhotoUploadEvent photoUploadEvent) {
        this.photoUploadEvent = photoUploadEvent;
    }

    public ArrayList<Long> getRestrictedUsersId() {
        return restrictedUsersId;
    }

    public void setRestrictedUsersId(ArrayList<Long> restrictedUsersId) {
        this.restrictedUsersId = restrictedUsersId;
    }
}
