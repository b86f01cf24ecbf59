/*
 * Supplies a Google Maps info window that shows one fixed header and value for every marker,
 * whatever the marker. getInfoWindow inflates a fresh custom layout on each call and fills both
 * texts, and getInfoContents returns null, which Maps uses only when getInfoWindow returns null,
 * so the custom window always takes its place.
 */
package com.solmetor.socialcam.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.solmetor.socialcam.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * The empty defaults are always overwritten by the constructor.
     */
    private String header = "";
    private String value = "";

    // instance of activity that will call the adapter to display the info window
    private Activity context;

    public InfoWindowAdapter(Activity context, String header, String value) {
        this.context = context;
        this.header = header;
        this.value = value;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Inflated with no parent, because the map draws the returned view itself.
        View view = context.getLayoutInflater().inflate(R.layout.custominfowindow, null);

        TextView headerView = (TextView) view.findViewById(R.id.custominfowindow_textView_header);
        TextView valueView = (TextView) view.findViewById(R.id.custominfowindow_textView_value);
        headerView.setText(header);
        valueView.setText(value);
        return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Never used while getInfoWindow returns a view.
        return null;
    }
}
