/*
 * Robolectric tests of push messages. push() hands a data map to the messaging service and returns
 * the intent its notification would open, and tests start CameraActivity with that intent as a tap
 * would. Depending on the message type, this leads to an invite dialog that adds a contact and
 * joins, an album, a new row in the live viewers list, an unseen-photo badge, or an alert saying
 * why an invite cannot be joined. Results are checked through the session, the content resolver's
 * recorded operations, started intents and the server.
 */
package com.solmetor.socialcam;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.solmetor.socialcam.firebase.service.MyFirebaseMessagingService;
import com.solmetor.socialcam.models.Event;
import com.solmetor.socialcam.utils.SessionManager;
import com.solmetor.socialcam.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushMessageTest extends AppTest {

    @Before
    public void freshStaticState() {
        Utils.isPingServiceRunning = false; // a ping an earlier test left on its way would hold the guard
    }

    @Test
    public void inviteFromANearbyStrangerAddsTheContactAndJoins() {
        String[] me = logIn("Ann");
        String bobPhone = newPhone();
        String[] bob = newUser(bobPhone, "Bob");
        // Bob's ping returns the event id that the pushes below carry.
        long event = ping(bob[0], 10.5, 33.25);
        SessionManager session = new SessionManager(app());
        session.setLatitude("10.5");
        // Ann's stored position is 0.001 degrees of longitude from the event's 33.25.
        session.setLongitude("33.251");

        Intent tap = push("Bob invites you", "type", "NEARBY_LIVE_NOT_FRIEND", "eventId", String.valueOf(event),
                "name", "Bob", "phoneNumber", bobPhone, "eventLatitude", "10.5", "eventLongitude", "33.25");
        // Starting the camera from the tap shows the invite dialog with the sender's name already
        // filled in.
        Robolectric.buildActivity(CameraActivity.class, tap).setup();
        assertEquals("Bob", ((EditText) ShadowDialog.getLatestDialog().findViewById(
                R.id.layoutAlertInviteNewFriend_editText_name)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutAlertInviteNewFriend_linearLayout_yes).performClick();

        // No contacts provider is set up here: the host keeps the batch the app applies.
        assertTrue(shadowOf(app().getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY)
                .toString().contains(bobPhone));
        // Joining is asynchronous, and the session's live event id turns to this event once it
        // completes.
        waitFor("joined", () -> String.valueOf(event).equals(session.getLiveEventId()));
        // Bob's phone in Ann's friend list shows the server side of the invite took effect.
        assertTrue(call("GET", "users/" + me[1] + "/friends?withBlocked=true", null, me[0]).contains(bobPhone));
    }

    /**
     * Unlike the test above, Ann has no stored position here. The contact is still added, and the
     * ping guard is left off.
     */
    @Test
    public void inviteFromANearbyStrangerBeforeAnyPingOfOursAddsTheContact() {
        logIn("Ann");
        String bobPhone = newPhone();
        long event = ping(newUser(bobPhone, "Bob")[0], 10.5, 33.75);
        Intent tap = push("Bob invites you", "type", "NEARBY_LIVE_NOT_FRIEND", "eventId", String.valueOf(event),
                "name", "Bob", "phoneNumber", bobPhone, "eventLatitude", "10.5", "eventLongitude", "33.75");
        Robolectric.buildActivity(CameraActivity.class, tap).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutAlertInviteNewFriend_linearLayout_yes).performClick();
        assertTrue(shadowOf(app().getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY)
                .toString().contains(bobPhone));
        assertFalse(Utils.isPingServiceRunning);
    }

    /**
     * The invite is pushed before the share, so its notification intent is the older one. It must
     * still open the invite's own alert, not the album.
     */
    @Test
    public void sharedEventOpensItsAlbumAndAnEarlierInviteStillOpensItsOwn() {
        String[] me = logIn("Ann");
        deviceContacts();
        Intent invite = push("Carl invites you", "type", "NOT_NEARBY_LIVE_FRIEND", "eventId", "1");
        String[] bob = newUser(newPhone(), "Bob");
        long event = ping(bob[0], 10.5, 44.5);
        postPhoto(bob[0], event, 1);
        call("POST", "events/" + event + "/share", "{\"shareWith\":" + me[1] + "}", bob[0]);
        // substring(4) strips the status prefix, leaving the event JSON that the event_sharing
        // push carries.
        String json = call("GET", "events/" + event, null, me[0]).substring(4);

        Intent tap = push("Bob shared an event", "type", "event_sharing", "eventId", String.valueOf(event), "event", json);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, tap).setup().get();
        Intent album = shadowOf(camera).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        // The album gets the event parsed from that JSON, matched here by id.
        assertEquals(event, ((Event) album.getParcelableExtra(AlbumActivity.EXTRA_ALBUM)).getId());

        // the invite's notification, still shown, opens the invite
        Robolectric.buildActivity(CameraActivity.class, invite).setup();
        assertEquals("Looks like you are already part of another LIVE event", alertMessage());
    }

    /**
     * Ann goes live and opens the live viewers side bar. A friend_live push for Bob, after his
     * ping at the same spot, adds one row, and a new_photo push raises the camera's unseen count
     * to 1.
     */
    @Test
    public void friendLiveShowsANewViewerAndNewPhotoIsCounted() {
        String[] me = logIn("Ann");
        deviceContacts();
        long event = goLive(me[0], 10.5, 55.5, true);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        camera.findViewById(R.id.cameraActivity_textView_group).performClick();
        LiveViewerActivity viewers = Robolectric.buildActivity(LiveViewerActivity.class,
                shadowOf(camera).getNextStartedActivity()).setup().get();
        waitFor("no viewers yet", () -> "No LIVE viewers".equals(text(viewers, R.id.liveViewerSideBar_textView_text)));

        String[] bob = newUser(newPhone(), "Bob");
        ping(bob[0], 10.5, 55.5);
        push("Bob is live", "type", "friend_live", "user", "{\"id\":" + bob[1] + ",\"profile\":{\"displayName\":\"Bob\"}}");
        ListView list = (ListView) viewers.findViewById(R.id.liveViewerSideBar_listView);
        waitFor("Bob listed", () -> list.getAdapter().getCount() == 1);

        Map<String, String> newPhoto = new HashMap<>();
        newPhoto.put("type", "new_photo");
        newPhoto.put("eventId", String.valueOf(event));
        // new_photo is delivered with no notification part, unlike push(), so no notification
        // intent is read back for it.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(newPhoto));
        waitFor("the unseen badge", () -> "1".equals(text(camera, R.id.dotPhotoCount_textView)));
    }

    @Test
    public void invitesThatCannotBeJoinedSayWhy() {
        logIn("Ann");
        deviceContacts();
        // A tap intent built by hand, without going through the service, reaches the same alert.
        Intent tap = new Intent(app(), CameraActivity.class).putExtra("type", "NOT_NEARBY_LIVE_FRIEND");
        Robolectric.buildActivity(CameraActivity.class, tap).setup();
        assertEquals("Looks like you are already part of another LIVE event", alertMessage());

        SessionManager session = new SessionManager(app());
        session.setLatestLatitude("10.5");
        // The latest position is 0.01 degrees of longitude from the event's 20.01, and the alert
        // below says it is not near.
        session.setLatestLongitude("20.0");
        tap = new Intent(app(), CameraActivity.class).putExtra("type", "NOT_LIVE_FRIEND")
                .putExtra("eventLatitude", "10.5").putExtra("eventLongitude", "20.01");
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, tap).setup().get();
        // Idling the main looper for two seconds lets delayed work run, after which both the map
        // view and the alert are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.activityCamera_linearLayout_mapView).getVisibility());
        assertEquals("It seems you are not near the LIVE event.", alertMessage());
    }

    private static String alertMessage() {
        // Reads the message text of the most recent dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.layoutAlertStringMsg_textView_msg)).getText().toString();
    }

    /** The push host hands the service a message with a notification part; returns the intent its notification opens. */
    private static Intent push(String title, String... keysAndValues) {
        // Keys and values alternate, so an odd count of arguments throws at keysAndValues[i + 1].
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("server", data, new RemoteMessage.Notification(title, "")));
        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Takes the newest notification's content intent. The last of its saved intents is the one
        // that opens on a tap.
        Intent[] intents = shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }
}
