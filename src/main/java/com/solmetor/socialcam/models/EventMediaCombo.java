/*
 * Holds one Event and one Media given at construction; no setters exist, and neither reference is
 * checked for null.
 */
package com.solmetor.socialcam.models;

public class EventMediaCombo {
    private Event event;
    private Media media;

    public EventMediaCombo(Event event, Media media) {
        this.event = event;
        this.media = media;
    }

    public Event getEvent() {
        return event;
    }

    public Media getMedia() {
        return media;
    }
}
