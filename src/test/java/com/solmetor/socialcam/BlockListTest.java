package com.solmetor.socialcam;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solmetor.socialcam.block.BlockListActivity;
import com.solmetor.socialcam.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BlockListTest extends AppTest {

    private BlockListActivity activity;

    /** A tab's page, once the pager shows it with its users listed. */
    private View tab(int position, final int users) {
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(position);
        View page = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
        final ListView list = (ListView) page.findViewById(R.id.fragmentBlockList_listView_main);
        waitFor("tab " + position, () -> list.getVisibility() == View.VISIBLE && list.getCount() == users);
        return page;
    }

    /** Taps the block or unblock button of a row and waits for the server's answer. */
    private void toggle(ListView list, int position) {
        final User user = (User) list.getItemAtPosition(position);
        final boolean blocked = user.isBlocked();
        list.getAdapter().getView(position, null, list).findViewById(R.id.blocklist_linearLayout_parent).performClick();
        waitFor("the block answer", () -> user.isBlocked() != blocked);
    }

    @Test
    public void listsBlockedFriendsAndDeviceContactsAndBlocksAndUnblocks() {
        String[] me = logIn("Ann");
        String bobPhone = newPhone(), carolPhone = newPhone(), danPhone = newPhone(), evePhone = newPhone();
        newUser(bobPhone, "Bob");
        startEvent(me[0], bobPhone);
        call("POST", "blocklist", "{\"phoneNumber\":\"" + carolPhone + "\"}", me[0]);
        deviceContacts("Bob", bobPhone, "Dan", danPhone, "Eve", evePhone);

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
                new Intent(app(), MenuActivity.class).putExtra("EXTRA_CALLED_FROM", "EventActivity")).setup().get();
        menu.findViewById(R.id.layoutAlertMainMenu_linearLayout_blockList).performClick();
        activity = Robolectric.buildActivity(BlockListActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();

        ListView blocked = (ListView) tab(0, 1).findViewById(R.id.fragmentBlockList_listView_main);
        assertEquals(carolPhone, ((User) blocked.getItemAtPosition(0)).getPhoneNumber());
        toggle(blocked, 0);
        assertTrue(call("GET", "blocklist", null, me[0]).startsWith("404"));

        ListView friends = (ListView) tab(1, 1).findViewById(R.id.fragmentBlockList_listView_main);
        assertEquals(bobPhone, ((User) friends.getItemAtPosition(0)).getPhoneNumber());

        View page = tab(2, 2);
        final ListView device = (ListView) page.findViewById(R.id.fragmentBlockList_listView_main);
        ((EditText) page.findViewById(R.id.fragmentBlockList_editText_search)).setText("da");
        waitFor("the search", () -> device.getCount() == 1);
        assertEquals(danPhone, ((User) device.getItemAtPosition(0)).getPhoneNumber());
        toggle(device, 0);
        assertTrue(call("GET", "blocklist", null, me[0]).contains(danPhone));
    }
}
