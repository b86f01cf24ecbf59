/*
 * Robolectric tests of the people list screen, opened either as the contributors of an event or as
 * the viewers of one photo. Each test seeds users, an event and photos through the test-server
 * helpers, then opens GlobalListView with the extras the app passes. It checks the row count, the
 * head count text and search. Restricting goes through a row tap and a confirm dialog, and its
 * effect is checked on the server by fetching the event's media as the restricted user. Steps
 * inside a test depend on their order, since each restrict toggles state that the next step reads.
 */
package com.solmetor.socialcam;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PeopleListTest extends AppTest {

    /** The list as the album menu (contributors) or the photo viewer (viewers) opens it. */
    private static GlobalListView open(String listType, long listId, long eventId, boolean isMine) {
        Bundle bundle = new Bundle();
        bundle.putString("listType", listType);
        bundle.putLong("listId", listId);
        bundle.putLong("eventId", eventId);
        bundle.putBoolean("isMine", isMine);
        Intent intent = new Intent(app(), GlobalListView.class).putExtras(bundle);
        // The helper waits for a non-null adapter because callers read getAdapter().getCount()
        // straight away, and that would throw while no adapter is attached.
        final GlobalListView screen = Robolectric.buildActivity(GlobalListView.class, intent).setup().get();
        waitFor("the list", () -> ((ListView) screen.findViewById(R.id.listView_globalList)).getAdapter() != null);
        return screen;
    }

    /**
     * The count is read as shown text, so it is compared as strings such as "3", not as ints.
     */
    private static String count(GlobalListView screen) {
        return text(screen, R.id.textView_global_list_head_count);
    }

    /**
     * Taps the named row and confirms with the dialog's yes button. The test calls this twice on
     * Carl, so the same tap both restricts and, on a restricted person, unrestricts.
     */
    private static void restrict(GlobalListView screen, String name) {
        LiveViewerTest.row((ListView) screen.findViewById(R.id.listView_globalList), name).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutAlertBlock_linearLayout_yes).performClick();
    }

    /**
     * Asks the server for the first 15 media of the event as the given user and reports whether
     * mediaId is among them. Any status other than 200 counts as not seeing it.
     */
    private static boolean sees(String token, long eventId, long mediaId) {
        String page = call("GET", "events/" + eventId + "/media?count=15", null, token);
        if (!page.startsWith("200")) return false;
        // call returns the three-digit status and one more character before the body, so
        // substring(4) skips a prefix such as "200 " and leaves the JSON with its mediaList array.
        for (JsonElement media : new JsonParser().parse(page.substring(4)).getAsJsonObject().getAsJsonArray("mediaList")) {
            if (media.getAsJsonObject().get("id").getAsLong() == mediaId) return true;
        }
        return false;
    }

    @Test
    public void contributorsAndViewersAreListedSearchedRestrictedAndUnrestricted() {
        String[] me = logIn("Ann");
        final String[] bob = newUser(newPhone(), "Bob");
        final String[] carl = newUser(newPhone(), "Carl");
        final long eventId = startEvent(me[0]);
        joinEvent(bob[0], eventId);
        joinEvent(carl[0], eventId);
        final long mine = postPhoto(me[0], eventId, 1);
        postPhoto(bob[0], eventId, 1);
        postPhoto(carl[0], eventId, 1);

        final GlobalListView contributors = open("Contributors", eventId, 0, true);
        final ListView list = contributors.findViewById(R.id.listView_globalList);
        // Three contributors, since Ann, Bob and Carl each posted one photo.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("3", count(contributors));
        ((EditText) contributors.findViewById(R.id.globalListView_editText_search)).setText("car");
        // Searching "car" leaves only Carl. Clearing the text must bring all three back, so the
        // filter also widens again.
        waitFor("the search", () -> list.getAdapter().getCount() == 1);
        ((EditText) contributors.findViewById(R.id.globalListView_editText_search)).setText("");
        waitFor("the whole list", () -> list.getAdapter().getCount() == 3);

        // a restricted contributor no longer sees my photos in the event; unrestricted, again
        restrict(contributors, "Carl");
        // While Carl is restricted, the head count drops from 3 to 2.
        waitFor("Carl restricted", () -> "2".equals(count(contributors)));
        assertFalse(sees(carl[0], eventId, mine));
        restrict(contributors, "Carl");
        waitFor("Carl unrestricted", () -> "3".equals(count(contributors)));
        assertTrue(sees(carl[0], eventId, mine));

        // a restricted viewer no longer sees this photo
        final GlobalListView viewers = open("Viewers", mine, eventId, true);
        // Two viewers of my photo at this point, Bob and Carl.
        assertEquals("2", count(viewers));
        restrict(viewers, "Bob");
        waitFor("Bob restricted", () -> "1".equals(count(viewers)));
        assertFalse(sees(bob[0], eventId, mine));
        // Restricting Bob on this photo leaves Carl's view of it unchanged.
        assertTrue(sees(carl[0], eventId, mine));
    }
    @Test
    public void noViewersListsNoneAndViewersOfOthersPhotoCannotBeRestricted() {
        String[] me = logIn("Ann");
        String[] bob = newUser(newPhone(), "Bob");
        String[] carl = newUser(newPhone(), "Carl");
        long eventId = startEvent(me[0]);
        joinEvent(bob[0], eventId);
        joinEvent(carl[0], eventId);
        long mine = postPhoto(me[0], eventId, 2);
        long his = postPhoto(bob[0], eventId, 1);

        // friends only, and no friends in the event: the server answers 404
        GlobalListView none = open("Viewers", mine, eventId, true);
        // The server's 404 for no viewers still ends in an attached, empty adapter, which is what
        // open() waits for.
        assertEquals(0, ((ListView) none.findViewById(R.id.listView_globalList)).getAdapter().getCount());
        assertEquals("0", count(none));

        // Bob's photo is opened with isMine false. Two viewers are listed, and Carl's row has no
        // click listener, so he cannot be restricted from here.
        GlobalListView others = open("Viewers", his, eventId, false);
        assertEquals("2", count(others));
        assertFalse(LiveViewerTest.row((ListView) others.findViewById(R.id.listView_globalList), "Carl").hasOnClickListeners());
    }
}
