/*
 * Holds one page of events with the cursor strings before and after it, and lets Android pass it
 * through a Parcel. writeToParcel and the Parcel constructor must agree on the order: a flag byte,
 * the list if present, then prevCursor and nextCursor. CREATOR rebuilds instances through that
 * constructor, and the getters hand back the stored list itself.
 */
package com.solmetor.socialcam.models.response_helper;

import android.os.Parcel;
import android.os.Parcelable;

import com.solmetor.socialcam.models.Event;

import java.util.ArrayList;

public class EventList implements Parcelable {

    private ArrayList<Event> eventList;

    private String prevCursor;
    private String nextCursor;

    public ArrayList<Event> getEventList() {
        return eventList;
    }

    public String getPrevCursor() {
        return prevCursor;
    }

    public String getNextCursor() {
        return nextCursor;
    }

    protected EventList(Parcel in) {
        // Any byte other than 0x01 gives a null list, so a null list comes back null and an empty
        // list comes back empty.
        if (in.readByte() == 0x01) {
            eventList = new ArrayList<Event>();
            in.readList(eventList, Event.class.getClassLoader());
        } else {
            eventList = null;
        }
        prevCursor = in.readString();
        nextCursor = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (eventList == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(eventList);
        }
        // Swapping these two writes, or the two reads, would swap the cursors after a round trip.
        dest.writeString(prevCursor);
        dest.writeString(nextCursor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<EventList> CREATOR = new Parcelable.Creator<EventList>() {
        @Override
        public EventList createFromParcel(Parcel in) {
            return new EventList(in);
        }

        @Override
        public EventList[] newArray(int size) {
            return new EventList[size];
        }
    };

    @Override
    public String toString() {
        return "EventList{" +
                "eventList=" + eventList +
                ", prevCursor='" + prevCursor + '\'' +
                ", nextCursor='" + nextCursor + '\'' +
                '}';
    }
}
