// Stand-in for Google Maps (play-services-maps), which draws no map here: a circle kept by
// its GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {

    private final GoogleMap map;
    private final CircleOptions options;

    /** Made by GoogleMap.addCircle. */
    public Circle(GoogleMap map, CircleOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.removeCircle(this);
    }
}
