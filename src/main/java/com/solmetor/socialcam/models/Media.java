/*
 * Represents one media item keyed by a numeric id, with file and thumbnail paths, capture time,
 * viewer count, privacy code, an own-media flag, an owner and a list position. It passes between
 * Android components as a Parcelable, and the Parcel constructor reads fields in exactly the order
 * writeToParcel writes them. Equality and hashing use the id alone, so two instances with the same
 * id but different other fields count as equal in sets and maps.
 */
package com.solmetor.socialcam.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Media implements Parcelable {
    private long id;
    private String path;
    private String thumbnailPath;
    private long capturedAt;
    private long viewerCount;
    /**
     * Kept as the raw integer code; getPrivacyType turns it into the enum on each call.
     */
    private int privacyType;
    private boolean myMedia;
    private User owner;
    private int positionInList;

    /**
     * Only the id is set; paths and owner stay null, numbers 0 and myMedia false until set.
     */
    public Media(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public long getCapturedAt() {
        return capturedAt;
    }

    public long getViewerCount() {
        return viewerCount;
    }

    public void setViewerCount(long viewerCount) {
        this.viewerCount = viewerCount;
    }

    /**
     * An unknown stored code, such as 0 or 4, comes back as ONLY_ME through PrivacyType.getByType,
     * which also logs an error.
     */
    public PrivacyType getPrivacyType() {
        return PrivacyType.getByType(privacyType);
    }

    public void setPrivacyType(int privacyType) {
        this.privacyType = privacyType;
    }

    public boolean isMyMedia() {
        return myMedia;
    }

    public User getOwner() {
        return owner;
    }

    public int getPositionInList() {
        return positionInList;
    }

    public void setPositionInList(int positionInList) {
        this.positionInList = positionInList;
    }

    /**
     * Reads must follow writeToParcel field for field; adding, removing or reordering a field on
     * one side only shifts every later value.
     */
    protected Media(Parcel in) {
        id = in.readLong();
        path = in.readString();
        thumbnailPath = in.readString();
        capturedAt = in.readLong();
        viewerCount = in.readLong();
        privacyType = in.readInt();
        // Booleans travel as one byte, with any non-zero byte read as true.
        myMedia = in.readByte() != 0;
        // The owner goes through readValue with User's class loader, matching the writeValue call
        // on the write side.
        owner = (User) in.readValue(User.class.getClassLoader());
        positionInList = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(path);
        dest.writeString(thumbnailPath);
        dest.writeLong(capturedAt);
        dest.writeLong(viewerCount);
        dest.writeInt(privacyType);
        dest.writeByte((byte) (myMedia ? 1 : 0));
        // writeValue accepts a null owner, which reads back as null.
        dest.writeValue(owner);
        dest.writeInt(positionInList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild Media instances from a Parcel.
     */
    public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel in) {
            return new Media(in);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };

    /**
     * Compares only the id, so path, owner and position changes do not affect equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Media media = (Media) o;

        return getId() == media.getId();

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits as Long.hashCode does; for example id 0x100000005 gives
        // 0x100000004 after the xor, and the int cast keeps 4.
        return (int) (getId() ^ (getId() >>> 32));
    }

    @Override
    public String toString() {
        return "Media{" +
                "id=" + id +
                ", path='" + path + '\'' +
                ", thumbnailPath='" + thumbnailPath + '\'' +
                ", capturedAt=" + capturedAt +
                ", viewerCount=" + viewerCount +
                ", privacyType=" + privacyType +
                ", myMedia=" + myMedia +
                ", owner=" + owner +
                ", positionInList=" + positionInList +
                '}';
    }
}
