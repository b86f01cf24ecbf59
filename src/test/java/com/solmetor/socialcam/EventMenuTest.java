/*
 * Checks each action in an event row's overflow menu against both the list on screen and the
 * server. One past event and one live event are set up for the same user, each with one photo, and
 * the list is opened. Rename, share and contributors run on row 1, and invite runs on row 0.
 * Unfollow comes last because it takes row 1 out of the list.
 */
package com.solmetor.socialcam;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.solmetor.socialcam.invite.InviteFriendActivity;
import com.solmetor.socialcam.share.ShareEventActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static com.solmetor.socialcam.EventListTest.openEvents;
import static com.solmetor.socialcam.EventListTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventMenuTest extends AppTest {

    /**
     * Taps the menu button of the row at this position, then taps the given item in the menu
     * dialog. It returns whatever dialog is newest after that tap, so an item that opens a further
     * dialog (rename, unfollow confirmation) hands that dialog back.
     */
    private static Dialog menu(RecyclerView list, int position, int item) {
        row(list, position).findViewById(R.id.layoutEventItem_linearLayout_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void renamesSharesInvitesShowsContributorsAndUnfollows() {
        String[] me = logIn("Ann");
        long past = startEvent(me[0]);
        postPhoto(me[0], past, 1);
        long live = startEvent(me[0]);
        postPhoto(me[0], live, 1);
        // Only the second event goes through goLive. The rename and contributors checks, both made
        // against past on row 1, show the past event at row 1 and the live one at row 0.
        goLive(live);
        EventActivity activity = openEvents();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.activityEvent_recyclerView_events);
        waitFor("the events", () -> list.getAdapter().getItemCount() == 2);

        Dialog rename = menu(list, 1, R.id.layout_menu_album_editAlbumName);
        ((EditText) rename.findViewById(R.id.layoutEditAlbumName_editText)).setText("Beach");
        rename.findViewById(R.id.layoutAlertStartEvent_linearLayout_save).performClick();
        waitFor("the new name", () -> text(row(list, 1), R.id.layoutEventItem_textView_eventName).equals("Beach"));
        // The server must hold the new name too, not just the row on screen.
        assertTrue(call("GET", "events/" + past, null, me[0]).contains("\"name\":\"Beach\""));

        menu(list, 1, R.id.layout_menu_album_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareEventActivity.class.getName(), share.getComponent().getClassName());
        Robolectric.buildActivity(ShareEventActivity.class, share).setup();

        menu(list, 1, R.id.layout_menu_album_contributors);
        Intent contributors = shadowOf(activity).getNextStartedActivity();
        assertEquals(GlobalListView.class.getName(), contributors.getComponent().getClassName());
        // The default of 0 would fail this, so the extra has to be present and carry the past
        // event's id.
        assertEquals(past, contributors.getLongExtra("listId", 0));
        Robolectric.buildActivity(GlobalListView.class, contributors).setup();

        menu(list, 0, R.id.layout_menu_album_invite);
        assertEquals(InviteFriendActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        menu(list, 1, R.id.layout_menu_album_unfollow).findViewById(R.id.layoutAlertStringWithAction_linearLayout_yes).performClick();
        waitFor("the event to leave the list", () -> list.getAdapter().getItemCount() == 1);
        // Once the user unfollows, the server answers 404 for that event to this user.
        assertTrue(call("GET", "events/" + past, null, me[0]).startsWith("404"));
    }
}
