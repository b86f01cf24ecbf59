package com.solmetor.socialcam;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ConnectivityTest extends AppTest {

    /** The broadcast as Android delivers it: a receiver an activity registered gets that activity as context. */
    private static void network(Activity activity, NetworkInfo.State state) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        for (BroadcastReceiver receiver : shadowOf(app()).getReceiversForIntent(change)) {
            receiver.onReceive(activity, change);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void losingAndRegainingTheNetworkShowsTheBar() {
        logIn("Net");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        View bar = activity.findViewById(R.id.information_bar);
        TextView text = activity.findViewById(R.id.information_bar_textView);

        network(activity, NetworkInfo.State.DISCONNECTED);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("No internet connection!", text.getText().toString());

        network(activity, NetworkInfo.State.CONNECTED);
        assertEquals("Connection established", text.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, bar.getVisibility());
    }
}
