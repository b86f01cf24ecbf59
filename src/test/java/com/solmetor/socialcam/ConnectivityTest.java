/*
 * Checks the camera screen's information bar as the network drops and returns. Each change is set
 * on the ConnectivityManager shadow and delivered to the activity's receivers, and then the main
 * looper is run so the posted view updates happen.
 */
package com.solmetor.socialcam;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ConnectivityTest extends AppTest {

    @Test
    public void losingAndRegainingTheNetworkShowsTheBar() {
        logIn("Net");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        View bar = activity.findViewById(R.id.information_bar);
        TextView text = activity.findViewById(R.id.information_bar_textView);

        online(false);
        deliverConnectivity(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("No internet connection!", text.getText().toString());

        online(true);
        deliverConnectivity(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connection established", text.getText().toString());
        // The bar hides on a delayed post, which must fall within 600 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, bar.getVisibility());
    }
}
