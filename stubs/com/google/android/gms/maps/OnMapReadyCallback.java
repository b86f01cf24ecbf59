// Stand-in for Google Maps (play-services-maps), which draws no map here: told when a
// map is ready to use.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
