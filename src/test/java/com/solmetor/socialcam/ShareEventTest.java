package com.solmetor.socialcam;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solmetor.socialcam.models.Event;
import com.solmetor.socialcam.models.User;
import com.solmetor.socialcam.share.ShareEventActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareEventTest extends AppTest {

    private String[] me, bob;
    private long eventId;

    /** Ann starts an event with her friend Bob in her contacts. */
    @Before
    public void annsEventWithFriendBob() {
        me = logIn("Ann");
        String bobPhone = newPhone();
        bob = newUser(bobPhone, "Bob");
        // Bob's number is the only contact the ping sends, so he is the single friend the share
        // list waits for.
        eventId = startEvent(me[0], bobPhone);
    }

    /** Opens the share screen as the event menu does, picks the friend and confirms. */
    private ListView shareWithFriend() {
        Intent intent = new Intent(app(), ShareEventActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("EXTRA_EVENT", new Event(eventId));
        intent.putExtras(bundle);
        ShareEventActivity activity = Robolectric.buildActivity(ShareEventActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.activityShareEvent_listView_main);
        // The friends arrive through a background call; waitFor idles the main looper until the
        // list is shown with exactly one row.
        waitFor("the friends", () -> list.getVisibility() == View.VISIBLE && list.getCount() == 1);
        assertEquals("Bob", ((User) list.getItemAtPosition(0)).getProfile().getDisplayName("me"));

        // A row click opens the confirm dialog, and its yes button starts the share.
        shadowOf(list).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutAlertShareEvent_linearLayout_yes).performClick();
        return list;
    }

    @Test
    public void sharesTheEventWithAFriend() {
        // One photo of Ann's own is what makes the event shareable; the second test leaves it out
        // and gets the refusal.
        postPhoto(me[0], eventId, 1);

        final ListView list = shareWithFriend();
        // The friend's row turning selected marks the finished share, and only then is Bob's
        // access checked.
        waitFor("the share", () -> ((User) list.getItemAtPosition(0)).isSelected());
        assertTrue(call("GET", "events/" + eventId, null, bob[0]).startsWith("200"));
    }

    @Test
    public void eventWithoutOwnPhotosIsNotShared() {
        final ListView list = shareWithFriend();
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog().findViewById(R.id.layoutAlertStringMsg_textView_msg) != null);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.layoutAlertStringMsg_textView_msg);
        assertTrue(message.getText().toString().startsWith("No shareable photos."));
        User friend = (User) list.getItemAtPosition(0);
        assertTrue(!friend.isSelected() && !friend.isInProgress());
        // The 404 shows that the refused share gave Bob no access to the event.
        assertTrue(call("GET", "events/" + eventId, null, bob[0]).startsWith("404"));
    }
}
