// Stand-in for Google Maps (play-services-maps), which draws no map here: a marker kept by
// its GoogleMap. Showing its info window asks the map's InfoWindowAdapter for the window's view.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final LatLng position;
    private View infoWindow;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Without an adapter there is no title to show, so no window. */
    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null) {
            infoWindow = adapter.getInfoWindow(this);
            if (infoWindow == null) {
                infoWindow = adapter.getInfoContents(this);
            }
        }
    }

    public void remove() {
        infoWindow = null;
        map.removeMarker(this);
    }
}
