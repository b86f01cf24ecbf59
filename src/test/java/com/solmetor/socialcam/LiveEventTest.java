/*
 * Drives the camera screen's nearby map and live state against simulated GPS fixes and the server.
 * Each test logs in and sets device contacts, and some also fix a location or go live before
 * building CameraActivity. deliverConnectivity comes before the capture tap in every case except
 * the one that checks the offline message. The static ping guard is reset before each test, and
 * locate pins latitude at 10.5 so server queries at that latitude find what was created.
 */
package com.solmetor.socialcam;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solmetor.socialcam.utils.SessionManager;
import com.solmetor.socialcam.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LiveEventTest extends AppTest {

    @Before
    public void freshStaticState() {
        Utils.isPingServiceRunning = false; // a ping an earlier test left on its way would hold the guard
    }

    @Test
    public void joinsTheEventNearbyFromTheMap() {
        logIn("Ann");
        String bobPhone = newPhone();
        // Bob's ping creates an event at (10.5, 66.5). Ann is then placed 0.001 degrees of
        // longitude away, which puts the event near her.
        long event = ping(newUser(bobPhone, "Bob")[0], 10.5, 66.5);
        deviceContacts("Bob", bobPhone);
        locate(66.501);

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        deliverConnectivity(camera);
        camera.findViewById(R.id.cameraCapture).performClick();
        TextView join = (TextView) camera.findViewById(R.id.activityCameraMap_linearLayout_joinEvent);
        // The join label and Bob's row can arrive at different times, so the test waits for both
        // together.
        waitFor("participants", () -> "JOIN EVENT".equals(join.getText().toString()) && nearbyRow(camera, "Bob"));

        join.performClick();
        waitFor("live", () -> camera.findViewById(R.id.cameraLive).getVisibility() == View.VISIBLE);
        SessionManager session = new SessionManager(app());
        assertEquals(String.valueOf(event), session.getLiveEventId());
        assertEquals("Party", session.getLiveEventName());
        // Joining copies the event's id, name and configuration into the session, including a
        // radius of "500".
        assertEquals("500", session.getConfigurationMap().get("radius"));
    }

    @Test
    public void startsANewEventWhenNoneIsNear() {
        String[] me = logIn("Ann");
        deviceContacts();
        // Ann has no contacts and stands alone at longitude 77.5, so there is no event to join.
        locate(77.5);

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        deliverConnectivity(camera);
        camera.findViewById(R.id.cameraCapture).performClick();
        waitFor("the empty list", () -> nearbyRow(camera, "No friends are live nearby"));

        camera.findViewById(R.id.activityCameraMap_linearLayout_joinEvent).performClick();
        waitFor("live", () -> camera.findViewById(R.id.cameraLive).getVisibility() == View.VISIBLE);
        String name = new SessionManager(app()).getLiveEventName();
        // The generated name must be three word characters, a space, two digits, a comma, four
        // digits, a comma, and any further text. The name is passed as the assertion message so a
        // mismatch shows what it was.
        assertTrue(name, name.matches("\\w{3} \\d\\d, \\d{4}, .*"));
        // The new event has to be on the server at Ann's position.
        assertTrue(call("GET", "nearest_active_events?latitude=10.5&longitude=77.5", null, me[0]).contains(name));
    }

    @Test
    public void theMapNeedsTheNetworkAndAStaleSessionIsLoggedOut() {
        logIn("Ann");
        deviceContacts();
        locate(88.5);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        camera.findViewById(R.id.cameraCapture).performClick();
        // No connectivity was delivered, so after idling, the capture tap shows the offline
        // message and leaves the map hidden.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No internet connection! Try again later", text(camera, R.id.information_bar_textView));
        assertEquals(View.GONE, camera.findViewById(R.id.activityCamera_linearLayout_mapView).getVisibility());

        SessionManager session = new SessionManager(app());
        // With a token the server refuses, the next map request ends the session.
        session.setAuthToken("expired");
        deliverConnectivity(camera);
        camera.findViewById(R.id.cameraCapture).performClick();
        // peekNextStartedActivity polls without using up the intent, which getNextStartedActivity
        // then reads.
        waitFor("sent to registration", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(RegistrationActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(session.isUserLoggedIn());
    }

    @Test
    public void leavesTheEventWhenTheLocationMovesAway() {
        String[] me = logIn("Ann");
        deviceContacts();
        // A random longitude in [-170, 170) keeps this event apart from the fixed longitudes the
        // other tests use.
        double lon = Math.random() * 340 - 170;
        goLive(me[0], 10.5, lon, true);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.cameraLive).getVisibility());

        // Moving 0.01 degrees of longitude is treated as moving away. Idling lets the location
        // change raise the dialog that asks to leave.
        locate(lon + 0.01);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutAlertLocationChanged_linearLayout_yes).performClick();
        waitFor("left", () -> camera.findViewById(R.id.cameraLive).getVisibility() == View.GONE);
        // After leaving, the server lists no active event at the old spot.
        assertTrue(call("GET", "nearest_active_events?latitude=10.5&longitude=" + lon, null, me[0]).startsWith("404"));
    }

    @Test
    public void joinBeforeTheFirstFixWaitsForIt() {
        logIn("Ann");
        deviceContacts();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        deliverConnectivity(camera);
        camera.findViewById(R.id.cameraCapture).performClick();
        waitFor("the empty list", () -> nearbyRow(camera, "No friends are live nearby"));
        camera.findViewById(R.id.activityCameraMap_linearLayout_joinEvent).performClick();
        // Before any fix, tapping join must not start a ping.
        assertFalse(Utils.isPingServiceRunning);

        locate(99.5);
        // Idling delivers the fix, and the same tap then takes the user live.
        shadowOf(Looper.getMainLooper()).idle();
        camera.findViewById(R.id.activityCameraMap_linearLayout_joinEvent).performClick();
        waitFor("live", () -> camera.findViewById(R.id.cameraLive).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aLiveScreenWithoutAllPermissionsDoesNotPing() throws InterruptedException {
        String[] me = logIn("Ann");
        deviceContacts();
        goLive(me[0], 10.5, Math.random() * 340 - 170, false);
        // Denying CAMERA means the live screen lacks one of its permissions while a live event is
        // already set.
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        ArrayList<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A crash on a background thread would otherwise go unseen, so the default handler
        // collects it. The finally block puts the earlier handler back for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            Robolectric.buildActivity(CameraActivity.class).setup();
            Thread.sleep(1500); // a ping would go out on a background thread at once
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty ArrayList prints as "[]", so this asserts that no thread crashed.
        assertEquals("[]", crashes.toString());
        assertFalse(Utils.isPingServiceRunning);
    }

    /** The device's GPS reports a fix at (10.5, longitude). */
    static void locate(double longitude) {
        // The time is set to now so the fix reads as current.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(10.5);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Whether the nearby list holds one row, showing this text. */
    private static boolean nearbyRow(Activity camera, String text) {
        RecyclerView list = (RecyclerView) camera.findViewById(R.id.cameraActivity_recyclerView_nearbyFriends);
        ArrayList<View> found = new ArrayList<>();
        // The row is searched only when the adapter holds exactly one item and exactly one child
        // view exists. With no match, or any other count, found stays empty and the result is
        // false.
        if (list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1) {
            list.getChildAt(0).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return !found.isEmpty();
    }
}
