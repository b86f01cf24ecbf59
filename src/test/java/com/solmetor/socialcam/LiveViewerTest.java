/*
 * Covers the live-viewer side bar: who is listed under each viewer setting, searching, restricting
 * one viewer from new photos, and inviting. Viewers join through the server, and the screen is
 * driven by taps and then polled with waitFor. The first test then uploads a photo through the
 * background upload service and reads that photo's viewers from the server to check that the
 * restriction reached it.
 */
package com.solmetor.socialcam;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solmetor.socialcam.invite.InviteFriendActivity;
import com.solmetor.socialcam.services.BackgroundUploadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LiveViewerTest extends AppTest {

    /** The tappable part of the listed row showing this name. */
    static View row(ListView list, String name) {
        // A ListView has no child views until it is measured and laid out. The 480 by 800 box
        // gives rows room to be created before they are searched by the name text. A missing row
        // throws, so callers also use this as an assertion.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(text(row, R.id.liveViewerItem_textView_name))) {
                return row.findViewById(R.id.liveViewerItem_linearLayout_parent);
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void liveViewersListedSearchedMadePublicRestrictedForNewPhotosAndInvited() {
        String[] me = logIn("Ann");
        final String[] bob = newUser(newPhone(), "Bob");
        String[] carl = newUser(newPhone(), "Carl");
        // The latitude falls in [-60, 60) and the longitude in [-170, 170).
        final long eventId = goLive(me[0], Math.random() * 120 - 60, Math.random() * 340 - 170, false);
        joinEvent(bob[0], eventId);
        joinEvent(carl[0], eventId);

        // no friends among them: the friends-only default lists nobody
        final LiveViewerActivity screen = Robolectric.buildActivity(LiveViewerActivity.class).setup().get();
        waitFor("the empty list", () -> screen.findViewById(R.id.liveViewerSideBar_layout_is_live_no_friend).getVisibility() == View.VISIBLE);

        // new photos public: everyone live is listed
        viewerSettings(screen.findViewById(R.id.liveViewerSideBar_LayoutViewerSettings), R.id.layoutAlertViewerSettings_radioButton_public);
        final ListView list = screen.findViewById(R.id.liveViewerSideBar_listView);
        // Both the adapter and the count label have to show 2, because they can update at
        // different moments.
        waitFor("the viewers", () -> list.getAdapter().getCount() == 2 && "2".equals(text(screen, R.id.liveViewerSideBar_textView_count)));
        assertEquals(View.GONE, screen.findViewById(R.id.liveViewerSideBar_layout_is_live_no_friend).getVisibility());

        ((EditText) screen.findViewById(R.id.liveViewerActivity_editText_search)).setText("car");
        // The fragment "car" narrows the list to one viewer, and clearing the search brings both
        // back.
        waitFor("the search", () -> list.getAdapter().getCount() == 1);
        ((EditText) screen.findViewById(R.id.liveViewerActivity_editText_search)).setText("");
        waitFor("the whole list", () -> list.getAdapter().getCount() == 2);

        // restrict Bob from new photos
        row(list, "Bob").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutAlertBlock_linearLayout_yes).performClick();
        // The count drops to 1 right after the confirmation, with no wait.
        assertEquals("1", text(screen, R.id.liveViewerSideBar_textView_count));

        screen.findViewById(R.id.liveViewerSideBar_linearLayoutInviteFriends).performClick();
        assertEquals(InviteFriendActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // the next photo goes up public, kept from Bob
        deviceContacts();
        // The intent built by takePhoto(openCamera()) is run as one start command with flags 0 and
        // start id 1.
        Robolectric.buildService(BackgroundUploadService.class, takePhoto(openCamera())).create().startCommand(0, 1);
        // Polls until the event has a photo on the server.
        waitFor("the upload", () -> call("GET", "events/" + eventId + "/media?count=1", null, me[0]).startsWith("200"));
        long photo = newestPhoto(me[0], eventId);
        Map<String, Boolean> viewers = new HashMap<>();
        for (JsonElement user : new JsonParser().parse(call("GET", "events/" + eventId + "/media/" + photo + "/viewers", null, me[0])
                .substring(4)).getAsJsonObject().getAsJsonArray("users")) {
            JsonObject viewer = user.getAsJsonObject();
            // Each viewer's display name is mapped to its blocked flag.
            viewers.put(viewer.getAsJsonObject("profile").get("displayName").getAsString(), viewer.get("blocked").getAsBoolean());
        }
        // Bob was restricted before the upload, so he is blocked from this photo and Carl is not.
        assertEquals(Boolean.TRUE, viewers.get("Bob"));
        assertEquals(Boolean.FALSE, viewers.get("Carl"));
    }
    @Test
    public void aFriendAlreadyLiveIsListedWhenTheScreenOpens() throws InterruptedException {
        String[] me = logIn("Ann");
        String bobPhone = newPhone();
        String[] bob = newUser(bobPhone, "Bob");
        // The event is pinged with Bob's phone, which makes Bob a friend on it before he joins.
        long eventId = ping(me[0], Math.random() * 120 - 60, Math.random() * 340 - 170, bobPhone);
        goLive(eventId);
        joinEvent(bob[0], eventId);

        final LiveViewerActivity screen = Robolectric.buildActivity(LiveViewerActivity.class).setup().get();
        Thread.sleep(1000); // the main thread is busy while the answer comes
        final ListView list = screen.findViewById(R.id.liveViewerSideBar_listView);
        waitFor("the friend", () -> list.getAdapter().getCount() == 1 && "1".equals(text(screen, R.id.liveViewerSideBar_textView_count)));
        // Throws unless a row named Bob exists.
        row(list, "Bob");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.liveViewerSideBar_layout_listView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.liveViewerSideBar_layout_is_live_no_friend).getVisibility());
    }

    @Test
    public void withoutALiveEventNobodyIsListedAndInvitingIsRefusedAndOnlyMeListsNobody() {
        logIn("Ann");
        final LiveViewerActivity screen = Robolectric.buildActivity(LiveViewerActivity.class).setup().get();
        // Without a live event the screen shows the empty placeholder.
        waitFor("the empty list", () -> screen.findViewById(R.id.liveViewerSideBar_layout_is_live_no_friend).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.liveViewerSideBar_buttonInviteFriends_single).performClick();
        waitFor("the refusal", () -> "You must join a live event first!".equals(text(screen, R.id.information_bar_textView)));
        // The refused invite starts no activity.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        viewerSettings(screen.findViewById(R.id.liveViewerSideBar_LayoutViewerSettings), R.id.layoutAlertViewerSettings_radioButton_me);
        waitFor("only me", () -> screen.findViewById(R.id.liveViewerSideBar_layout_only_me).getVisibility() == View.VISIBLE);
        // The only-me setting shows its own layout with this text.
        assertEquals("No LIVE viewers", text(screen, R.id.liveViewerSideBar_textView_text));
    }
}
