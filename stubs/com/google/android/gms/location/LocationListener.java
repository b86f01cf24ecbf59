/*
 * Stand-in for Google Play services' LocationListener: receives the fixes FusedLocationApi hands on.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
