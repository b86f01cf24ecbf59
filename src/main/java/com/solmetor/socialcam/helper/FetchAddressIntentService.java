/*
 * Runs once per start request on the IntentService worker thread. It reads the reply receiver and
 * the location from the intent extras and asks Geocoder for at most one address. It then sends
 * exactly one reply: a failure bundle, or a success bundle built from that address.
 */
package com.solmetor.socialcam.helper;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.solmetor.socialcam.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reverse-geocodes the location it is started with and sends the address back to the receiver
 * it is given: the joined address lines, the street, the city and the area, under the keys of
 * Utils.LocationConstants. A failure sends FAILURE_RESULT with a message as the address.
 */
public class FetchAddressIntentService extends IntentService {

    /**
     * Also serves as the name of the service's worker thread, through the super constructor.
     */
    private static final String TAG = FetchAddressIntentService.class.getSimpleName();

    public FetchAddressIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both extras are preconditions: neither is checked for null before use.
        ResultReceiver receiver = intent.getParcelableExtra(Utils.LocationConstants.RECEIVER);
        Location location = intent.getParcelableExtra(Utils.LocationConstants.LOCATION_DATA_EXTRA);

        List<Address> addresses = null;
        try {
            // Geocoder throws IOException when its backend cannot be reached, and
            // IllegalArgumentException for a latitude outside -90..90 or a longitude outside
            // -180..180. Either one leaves addresses null.
            addresses = new Geocoder(this, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "Geocoder failed", e);
        }

        // Covers both a caught exception and a lookup that matched nothing, so the receiver gets
        // the same message for each.
        if (addresses == null || addresses.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString(Utils.LocationConstants.RESULT_DATA_KEY, "No address found");
            receiver.send(Utils.LocationConstants.FAILURE_RESULT, bundle);
            return;
        }

        Address address = addresses.get(0);
        ArrayList<String> lines = new ArrayList<>();
        // The bound is inclusive. A max index of 1 gives two lines, joined as "line0, line1". A
        // max index of -1 (no lines) skips the loop, and the joined result is an empty string.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            lines.add(address.getAddressLine(i));
        }
        Bundle bundle = new Bundle();
        bundle.putString(Utils.LocationConstants.RESULT_DATA_KEY, TextUtils.join(", ", lines));
        // Street, city and area are stored even when the geocoder leaves them null.
        bundle.putString(Utils.LocationConstants.LOCATION_DATA_STREET, address.getThoroughfare());
        bundle.putString(Utils.LocationConstants.LOCATION_DATA_CITY, address.getLocality());
        bundle.putString(Utils.LocationConstants.LOCATION_DATA_AREA, address.getSubLocality());
        receiver.send(Utils.LocationConstants.SUCCESS_RESULT, bundle);
    }
}
