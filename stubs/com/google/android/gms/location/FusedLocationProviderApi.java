/*
 * Stand-in for Google Play services' FusedLocationProviderApi: answers from the platform's GPS and
 * network providers (android.location.LocationManager). Fixes reach the app's listener on the main
 * thread while its client is connected.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    /**
     * The platform listener registered for each of the app's listeners. Used on the main thread only.
     */
    private final Map<LocationListener, android.location.LocationListener> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * The newest of the providers' last known fixes, or null when neither has one.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = getLocationManager(client);
        Location lastLocation = null;
        for (String provider : PROVIDERS) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                lastLocation = location;
            }
        }
        return lastLocation;
    }

    /**
     * Both providers report to the listener, no more often than the request's fastest interval.
     */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                }
            }
        };
        registrations.put(listener, platformListener);
        LocationManager locationManager = getLocationManager(client);
        for (String provider : PROVIDERS) {
            locationManager.requestLocationUpdates(provider, request.fastestInterval, 0, platformListener,
                    Looper.getMainLooper());
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = registrations.remove(listener);
        if (platformListener != null) {
            getLocationManager(client).removeUpdates(platformListener);
        }
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
