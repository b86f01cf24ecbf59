/*
 * Bundles an event id and name, a latitude and longitude, a device token and a contact payload;
 * the constructor sets all six and nothing here reads them.
 */
package com.solmetor.socialcam.models.request;

public class PingRequest {

    private long eventId;
    private String eventName;
    private double latitude;
    private double longitude;
    private String deviceToken;
    private String contactPayload;

    public PingRequest(long eventId, String eventName, double latitude, double longitude, String deviceToken, String contactPayload) {
        this.eventId = eventId;
        this.eventName = eventName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.deviceToken = deviceToken;
        this.contactPayload = contactPayload;
    }
}
