/*
 * Holds one page of media with its before and after cursors and two long totals, one for media and
 * one for contributors, and lets Android pass it through a Parcel. It is either built directly
 * from all five values or rebuilt by CREATOR through the Parcel constructor. writeToParcel and
 * that constructor must keep the same order: a flag byte, the list if present, prevCursor,
 * nextCursor, totalMediaCount, totalContributorCount.
 */
package com.solmetor.socialcam.models.response_helper;

import android.os.Parcel;
import android.os.Parcelable;

import com.solmetor.socialcam.models.Media;

import java.util.ArrayList;

public class MediaList implements Parcelable {

    private ArrayList<Media> mediaList;

    private String prevCursor;
    private String nextCursor;
    private long totalMediaCount;
    private long totalContributorCount;

    public MediaList(ArrayList<Media> mediaList, String prevCursor, String nextCursor, long totalMediaCount, long totalContributorCount) {
        this.mediaList = mediaList;
        this.prevCursor = prevCursor;
        this.nextCursor = nextCursor;
        this.totalMediaCount = totalMediaCount;
        this.totalContributorCount = totalContributorCount;
    }

    public ArrayList<Media> getMediaList() {
        return mediaList;
    }

    public String getPrevCursor() {
        return prevCursor;
    }

    public String getNextCursor() {
        return nextCursor;
    }

    public long getTotalMediaCount() {
        return totalMediaCount;
    }

    public long getTotalContributorCount() {
        return totalContributorCount;
    }

    protected MediaList(Parcel in) {
        // A 0x01 flag means a list follows; any other byte leaves the list null, which keeps null
        // apart from an empty list.
        if (in.readByte() == 0x01) {
            mediaList = new ArrayList<Media>();
            // readList fills an existing list, so an empty one is created first, and the Media
            // class loader is what the parcel uses to rebuild the items.
            in.readList(mediaList, Media.class.getClassLoader());
        } else {
            mediaList = null;
        }
        prevCursor = in.readString();
        nextCursor = in.readString();
        totalMediaCount = in.readLong();
        totalContributorCount = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (mediaList == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mediaList);
        }
        dest.writeString(prevCursor);
        dest.writeString(nextCursor);
        // The totals go last; each read takes the next value in sequence, so reading them before
        // the cursors would misread the bytes.
        dest.writeLong(totalMediaCount);
        dest.writeLong(totalContributorCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MediaList> CREATOR = new Parcelable.Creator<MediaList>() {
        @Override
        public MediaList createFromParcel(Parcel in) {
            return new MediaList(in);
        }

        @Override
        public MediaList[] newArray(int size) {
            return new MediaList[size];
        }
    };

    @Override
    public String toString() {
        return "MediaList{" +
                "mediaList=" + mediaList +
                ", prevCursor='" + prevCursor + '\'' +
                ", nextCursor='" + nextCursor + '\'' +
                ", totalMediaCount=" + totalMediaCount +
                ", totalContributorCount=" + totalContributorCount +
                '}';
    }
}
