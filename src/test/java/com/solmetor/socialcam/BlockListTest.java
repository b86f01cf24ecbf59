package com.solmetor.socialcam;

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

    private static final int LIST = R.id.fragmentBlockList_listView_main;

    /** Taps the block or unblock button of a row and waits for the server's answer. */
    private void toggle(ListView list, int position) {
        // The row's User and its blocked state are read before the click, because the wait
        // compares that same object against the value it had.
        final User user = (User) list.getItemAtPosition(position);
        final boolean blocked = user.isBlocked();
        // A new row view is made from the adapter and clicked, so the handler it sets acts on the
        // User read above.
        list.getAdapter().getView(position, null, list).findViewById(R.id.blocklist_linearLayout_parent).performClick();
        waitFor("the block answer", () -> user.isBlocked() != blocked);
    }

    @Test
    public void listsBlockedFriendsAndDeviceContactsAndBlocksAndUnblocks() {
        String[] me = logIn("Ann");
        String bobPhone = newPhone(), carolPhone = newPhone(), danPhone = newPhone(), evePhone = newPhone();
        newUser(bobPhone, "Bob");
        // Bob's number goes out as a contact in this ping, and the friends tab later lists him.
        startEvent(me[0], bobPhone);
        call("POST", "blocklist", "{\"phoneNumber\":\"" + carolPhone + "\"}", me[0]);
        deviceContacts("Bob", bobPhone, "Dan", danPhone, "Eve", evePhone);

        MenuActivity menu = openMenu();
        menu.findViewById(R.id.layoutAlertMainMenu_linearLayout_blockList).performClick();
        BlockListActivity activity = Robolectric.buildActivity(BlockListActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();

        ListView blocked = (ListView) tab(activity, LIST, 0, 1).findViewById(LIST);
        assertEquals(carolPhone, ((User) blocked.getItemAtPosition(0)).getPhoneNumber());
        toggle(blocked, 0);
        // Carol was the only entry, so after unblocking her the test expects the list call to
        // answer 404.
        assertTrue(call("GET", "blocklist", null, me[0]).startsWith("404"));

        ListView friends = (ListView) tab(activity, LIST, 1, 1).findViewById(LIST);
        assertEquals(bobPhone, ((User) friends.getItemAtPosition(0)).getPhoneNumber());

        View page = tab(activity, LIST, 2, 2);
        final ListView device = (ListView) page.findViewById(LIST);
        ((EditText) page.findViewById(R.id.fragmentBlockList_editText_search)).setText("da");
        // The filter must ignore case, because the search is "da" and only Dan's name can match
        // it.
        waitFor("the search", () -> device.getCount() == 1);
        assertEquals(danPhone, ((User) device.getItemAtPosition(0)).getPhoneNumber());
        toggle(device, 0);
        assertTrue(call("GET", "blocklist", null, me[0]).contains(danPhone));
    }
}
