// Stand-in for Google Maps (play-services-maps), which draws no map here: a map style as
// JSON, read from a raw resource.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

public final class MapStyleOptions {

    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            return new MapStyleOptions(IOUtils.toString(in, "UTF-8"));
        } catch (IOException e) {
            throw new Resources.NotFoundException("Cannot read style resource " + resourceId);
        }
    }
}
