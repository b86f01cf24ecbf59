/*
 * Sends an invitation from the contact picker to the user's live event. Bob is a registered user
 * and the invited party of the live event, while Dan exists only in the device's contacts. The
 * test expects Bob in the first tab and Dan in the second. It selects Dan, confirms the invitation
 * dialog and waits for the screen to finish.
 */
package com.solmetor.socialcam;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.solmetor.socialcam.invite.InviteFriendActivity;
import com.solmetor.socialcam.models.User;
import com.solmetor.socialcam.utils.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

public class InviteFriendTest extends AppTest {

    private static final int LIST = R.id.fragmentInviteFriend_listView_main;

    @Test
    public void invitesAContactToTheLiveEvent() {
        String[] me = logIn("Ann");
        String bobPhone = newPhone(), danPhone = newPhone();
        newUser(bobPhone, "Bob");
        // The session needs a live event id before the picker opens. The event is started with
        // Bob's phone, and the id is stored as a string.
        new SessionManager(app()).setLiveEventId(String.valueOf(startEvent(me[0], bobPhone)));
        deviceContacts("Bob", bobPhone, "Dan", danPhone);

        InviteFriendActivity activity = Robolectric.buildActivity(InviteFriendActivity.class,
                new Intent(app(), InviteFriendActivity.class)).setup().get();
        ListView friends = (ListView) tab(activity, LIST, 0, 1).findViewById(LIST);
        // Bob, who has an account, is the first item of tab 0.
        assertEquals(bobPhone, ((User) friends.getItemAtPosition(0)).getPhoneNumber());

        View page = tab(activity, LIST, 1, 1);
        ListView device = (ListView) page.findViewById(LIST);
        // Dan, who is known only from the device contacts, is the first item of tab 1.
        assertEquals(danPhone, ((User) device.getItemAtPosition(0)).getPhoneNumber());
        // The row is built straight from the adapter and its parent layout is clicked, which
        // selects Dan before done is pressed.
        device.getAdapter().getView(0, null, device).findViewById(R.id.inviteFriendList_linearLayout_parent).performClick();
        page.findViewById(R.id.fragmentInviteFriend_button_done).performClick();

        // The confirmation dialog appears only after done has been handled, so the test polls
        // until the newest dialog has a yes button.
        waitFor("the invitation", () -> ShadowDialog.getLatestDialog()
                .findViewById(R.id.layoutAlertInvitation_linearLayout_yes) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutAlertInvitation_linearLayout_yes).performClick();
        waitFor("the screen to close", () -> activity.isFinishing());
    }
}
