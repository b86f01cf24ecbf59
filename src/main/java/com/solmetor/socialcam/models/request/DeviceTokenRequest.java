/*
 * Pairs a device token with a device type that always starts as android.
 */
package com.solmetor.socialcam.models.request;

public class DeviceTokenRequest {

    public static final String DEVICE_TYPE = "android";
    private String deviceToken;
    private String deviceType = DEVICE_TYPE;

    public DeviceTokenRequest(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
