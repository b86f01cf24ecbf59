package com.solmetor.socialcam;

import android.content.Intent;
import android.support.v4.view.ViewPager;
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

    private InviteFriendActivity activity;

    /** A tab's page, once the pager shows it with its users listed. */
    private View tab(int position, final int users) {
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(position);
        View page = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
        final ListView list = (ListView) page.findViewById(R.id.fragmentInviteFriend_listView_main);
        waitFor("tab " + position, () -> list.getVisibility() == View.VISIBLE && list.getCount() == users);
        return page;
    }

    @Test
    public void invitesAContactToTheLiveEvent() {
        String[] me = logIn("Ann");
        String bobPhone = newPhone(), danPhone = newPhone();
        newUser(bobPhone, "Bob");
        new SessionManager(app()).setLiveEventId(String.valueOf(startEvent(me[0], bobPhone)));
        deviceContacts("Bob", bobPhone, "Dan", danPhone);

        activity = Robolectric.buildActivity(InviteFriendActivity.class,
                new Intent(app(), InviteFriendActivity.class)).setup().get();
        ListView friends = (ListView) tab(0, 1).findViewById(R.id.fragmentInviteFriend_listView_main);
        assertEquals(bobPhone, ((User) friends.getItemAtPosition(0)).getPhoneNumber());

        View page = tab(1, 1);
        ListView device = (ListView) page.findViewById(R.id.fragmentInviteFriend_listView_main);
        assertEquals(danPhone, ((User) device.getItemAtPosition(0)).getPhoneNumber());
        device.getAdapter().getView(0, null, device).findViewById(R.id.inviteFriendList_linearLayout_parent).performClick();
        page.findViewById(R.id.fragmentInviteFriend_button_done).performClick();

        waitFor("the invitation", () -> ShadowDialog.getLatestDialog()
                .findViewById(R.id.layoutAlertInvitation_linearLayout_yes) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutAlertInvitation_linearLayout_yes).performClick();
        waitFor("the screen to close", () -> activity.isFinishing());
    }
}
