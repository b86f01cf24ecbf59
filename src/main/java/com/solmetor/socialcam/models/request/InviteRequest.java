/*
 * Carries an event id and an invited-contact payload string, both set by the constructor and open
 * to reading or replacement later through the getters and setters.
 */
package com.solmetor.socialcam.models.request;

public class InviteRequest {

    private long eventId;
    private String invitedContactPayload;

    public InviteRequest(long eventId, String invitedContactPayload) {
        this.eventId = eventId;
        this.invitedContactPayload = invitedContactPayload;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public String getInvitedContactPayload() {
        return invitedContactPayload;
    }

    public void setInvitedContactPayload(String invitedContactPayload) {
        this.invitedContactPayload = invitedContactPayload;
    }
}
