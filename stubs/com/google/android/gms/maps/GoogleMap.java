// Stand-in for Google Maps (play-services-maps), which draws no map here: keeps the markers,
// circles, camera position, listeners and info-window adapter the app gives it, and draws nothing.
// A camera move is reported to the camera-change listener on the main thread, as the map does
// once it has moved.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
    private OnCameraChangeListener onCameraChangeListener;
    private OnMapClickListener onMapClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private MapStyleOptions mapStyle;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** For Marker.showInfoWindow. */
    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    /** True when the style is a JSON array of style rules, as map styles are. */
    public boolean setMapStyle(MapStyleOptions style) {
        try {
            new JSONArray(style.getJson());
        } catch (JSONException e) {
            return false;
        }
        mapStyle = style;
        return true;
    }

    /** The blue location dot: not drawn. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** Insets of the drawn map: nothing is drawn. */
    public void setPadding(int left, int top, int right, int bottom) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    /** For Marker.remove. */
    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    /** For Circle.remove. */
    public void removeCircle(Circle circle) {
        circles.remove(circle);
    }

    public void clear() {
        markers.clear();
        circles.clear();
    }

    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.cameraPosition;
        final CameraPosition position = cameraPosition;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(position);
                }
            }
        });
    }
}
