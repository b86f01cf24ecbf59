/*
 * Stand-in for Google Play services' LocationServices: the fused location provider lives in a Play
 * services host these machines lack, so FusedLocationApi hands on the fixes of the platform's own
 * GPS and network providers (android.location.LocationManager).
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
