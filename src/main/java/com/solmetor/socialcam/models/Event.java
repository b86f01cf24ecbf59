/*
 * Plain event model that moves between screens as a Parcelable. Only name, live, totalMediaCount
 * and positionInList have setters. Within this class, every other field is assigned only by the
 * constructors. The Parcel constructor and writeToParcel must handle the same fields in the same
 * order. A field added to one without the other shifts every later read.
 */
package com.solmetor.socialcam.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.solmetor.socialcam.models.response_helper.MediaList;

import java.util.ArrayList;
import java.util.List;

/**
 * An event with its first page of media and its contributors. Equality and hashing look only at
 * id, as Media does. endTime stays 0 while the event is live.
 */
public class Event implements Parcelable {
    private long id;
    private String name;
    private boolean live;
    private long startTime;
    private long endTime;
    private long lastActivityTime;
    private long lastParticipationTime;
    private double latitude;
    private double longitude;
    private long totalContributorCount;
    private long totalMediaCount;
    private MediaList paginatedMedia;
    private List<User> contributors;
    /**
     * A slot index that the caller stores. It is parceled, but it plays no part in equals or
     * hashCode.
     */
    private int positionInList;

    /**
     * Leaves every other field at its default. Because equality checks only id, this is enough to
     * find the matching event in a list or set.
     */
    public Event(long id) {
        this.id = id;
    }

    public Event(long id, MediaList paginatedMedia) {
        this.id = id;
        this.paginatedMedia = paginatedMedia;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getLastActivityTime() {
        return lastActivityTime;
    }

    public long getLastParticipationTime() {
        return lastParticipationTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTotalContributorCount() {
        return totalContributorCount;
    }

    public long getTotalMediaCount() {
        return totalMediaCount;
    }

    public void setTotalMediaCount(long totalMediaCount) {
        this.totalMediaCount = totalMediaCount;
    }

    public MediaList getPaginatedMedia() {
        return paginatedMedia;
    }

    public List<User> getContributors() {
        return contributors;
    }

    public int getPositionInList() {
        return positionInList;
    }

    public void setPositionInList(int positionInList) {
        this.positionInList = positionInList;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A presence byte keeps a null
     * contributor list distinct from an empty one.
     */
    protected Event(Parcel in) {
        id = in.readLong();
        name = in.readString();
        live = in.readByte() != 0;
        startTime = in.readLong();
        endTime = in.readLong();
        lastActivityTime = in.readLong();
        lastParticipationTime = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        totalContributorCount = in.readLong();
        totalMediaCount = in.readLong();
        // readValue and writeValue carry a type tag, so a null paginatedMedia comes back as null.
        paginatedMedia = (MediaList) in.readValue(MediaList.class.getClassLoader());
        // Must test the same byte value that writeToParcel uses to mark a present list.
        if (in.readByte() == 0x01) {
            contributors = new ArrayList<User>();
            in.readList(contributors, User.class.getClassLoader());
        } else {
            contributors = null;
        }
        // Read last because it is written last.
        positionInList = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        // A boolean goes out as a single byte of 1 or 0, and is read back as true for any non-zero
        // value.
        dest.writeByte((byte) (live ? 1 : 0));
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(lastActivityTime);
        dest.writeLong(lastParticipationTime);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeLong(totalContributorCount);
        dest.writeLong(totalMediaCount);
        dest.writeValue(paginatedMedia);
        // The presence byte comes before the list, so the reader knows whether to expect one.
        if (contributors == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(contributors);
        }
        dest.writeInt(positionInList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The framework finds this through the public static field named CREATOR. Both methods
     * delegate to the Parcel constructor and to plain array creation.
     */
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of any subclass never equals a plain Event with the
        // same id.
        if (o == null || getClass() != o.getClass()) return false;

        Event event = (Event) o;

        return getId() == event.getId();

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high half into its low half. Id 5 gives
        // 5. Id 4294967297 (2^32 + 1) gives 1 ^ 1 = 0.
        return (int) (getId() ^ (getId() >>> 32));
    }

    @Override
    public String toString() {
        // Includes the whole media page and contributor list, so the output can be long.
        return "Event{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", live=" + live +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", lastActivityTime=" + lastActivityTime +
                ", lastParticipationTime=" + lastParticipationTime +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", totalContributorCount=" + totalContributorCount +
                ", totalMediaCount=" + totalMediaCount +
                ", paginatedMedia=" + paginatedMedia +
                ", contributors=" + contributors +
                ", positionInList=" + positionInList +
                '}';
    }
}
