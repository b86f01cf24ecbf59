/*
 * Holds an event name, a started flag and a list of participant users, readable only through
 * getters.
 */
package com.solmetor.socialcam.models;

import java.util.ArrayList;

public class NearestEvent {
    private String eventName;
    private boolean alreadyStarted;
    private ArrayList<User> participants;

    /**
     * Starts participants as an empty list; getParticipants hands out this same list, so callers
     * adding to it change this object.
     */
    public NearestEvent() {
        participants = new ArrayList<>();
    }

    public String getEventName() {
        return eventName;
    }

    public boolean isAlreadyStarted() {
        return alreadyStarted;
    }

    public ArrayList<User> getParticipants() {
        return participants;
    }
}
