/*
 * Stand-in for Google Play services' LocationRequest: the request handed to FusedLocationApi. The
 * platform providers behind it are given the fastest interval as their minimum time between fixes;
 * both GPS and network are asked whatever the interval and priority.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long fastestInterval;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
