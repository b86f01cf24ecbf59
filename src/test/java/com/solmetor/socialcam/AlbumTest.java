/*
 * Robolectric tests of AlbumActivity, backed by the test server that the AppTest helpers drive.
 * Each test creates users, events and photos through server calls, then opens the album with the
 * same extras the events list supplies. It then clicks through views and checks adapter row
 * counts, started intents and server state. The album reads hand-off flags from the static
 * Globals, so every open first resets them. Screens the album launches are built from the intents
 * it recorded and run by hand.
 */
package com.solmetor.socialcam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.solmetor.socialcam.models.Event;
import com.solmetor.socialcam.models.Media;
import com.solmetor.socialcam.utils.Globals;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlbumTest extends AppTest {

    /** The album as EventAdapter opens it: the event from the events list, with its first page and cursors. */
    private static ActivityController<AlbumActivity> openAlbum(String token) {
        // The extra keys must match the ones AlbumActivity reads, and the media list and cursors
        // come from the same first page.
        Event event = newestEvent(token);
        Intent intent = new Intent(app(), AlbumActivity.class);
        intent.putExtra("extraAlbum", event);
        intent.putExtra("mediaArrayList", event.getPaginatedMedia().getMediaList());
        intent.putExtra("prevCursor", event.getPaginatedMedia().getPrevCursor());
        intent.putExtra("nextCursor", event.getPaginatedMedia().getNextCursor());
        // hand-offs that screens of earlier tests left in the static Globals are not for this album
        Globals.isBlockActivityDoneOnAnyoneForAlbum = false;
        Globals.needToRefreshAlbum = false;
        Globals.MENU_SELECTION = -1;
        // setup drives the activity through create, start, resume and visible.
        return Robolectric.buildActivity(AlbumActivity.class, delivered(intent)).setup();
    }

    /** Opens the album menu and picks an entry; the album acts on it when it comes back to the front. */
    private static void pickFromMenu(ActivityController<AlbumActivity> album, int entry) {
        album.get().findViewById(R.id.activityAlbum_linearLayout_menu).performClick();
        Intent menuIntent = shadowOf(album.get()).getNextStartedActivity();
        // Pausing the album before the menu runs makes the resume at the end a real return to the
        // front.
        album.pause();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        menu.findViewById(entry).performClick();
        // Choosing an entry must finish the menu, as it would before the album comes back.
        assertTrue(menu.isFinishing());
        album.resume();
    }

    private static RecyclerView rows(AlbumActivity album) {
        RecyclerView rows = album.findViewById(R.id.activityAlbum_recyclerView_images);
        // Robolectric does not lay views out on its own. Without a fixed 480x800 layout the list
        // binds no holders, and findViewHolderForAdapterPosition returns null.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    @Test
    public void albumPagesRenamesShowsContributorsOpensAPhotoAndLeaves() {
        String[] me = logIn("Ann");
        final String[] bob = newUser(newPhone(), "Bob");
        // The coordinates fall in latitude [-60, 60) and longitude [-170, 170).
        final long eventId = goLive(me[0], Math.random() * 120 - 60, Math.random() * 340 - 170, false);
        joinEvent(bob[0], eventId);
        // Sixteen photos are one more than the first page of 15, so a second page exists.
        for (int i = 0; i < 16; i++) postPhoto(bob[0], eventId, 1);

        ActivityController<AlbumActivity> controller = openAlbum(me[0]);
        final AlbumActivity album = controller.get();

        // the first page of 15 under the header; the last row brings the next page, and its last row a 404, the end
        final RecyclerView rows = rows(album);
        // One header row plus the 15 photos of the first page.
        assertEquals(16, rows.getAdapter().getItemCount());
        rows.scrollToPosition(15);
        waitFor("the second page and the end", () -> {
            // 17 rows means the header plus 16 photos, and row 16 having a photo's view type shows
            // it is not a loading row.
            boolean secondPage = rows.getAdapter().getItemCount() == 17
                    && rows.getAdapter().getItemViewType(16) == rows.getAdapter().getItemViewType(1);
            rows(album); // binds the last photo: until the end is known, it adds a loading row and asks for more
            shadowOf(Looper.getMainLooper()).idle();
            // secondPage is taken before the rebind and the idle. The count checked after them
            // must still be 17, so the wait ends only once the end is known and no loading row is
            // left.
            return secondPage && rows.getAdapter().getItemCount() == 17;
        });

        // rename
        pickFromMenu(controller, R.id.layoutAlertMainMenu_linearLayout_editEventName);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.layoutEditAlbumName_editText)).setText("Beach");
        rename.findViewById(R.id.layoutAlertStartEvent_linearLayout_save).performClick();
        // Polls the server as Bob until the event's JSON carries the new name as a quoted string.
        waitFor("the new name", () -> call("GET", "events/" + eventId, null, bob[0]).contains("\"Beach\""));
        rows.scrollToPosition(0);
        // Row 0 is the header, which shows the event name.
        assertEquals("Beach", text(rows(album).findViewHolderForAdapterPosition(0).itemView, R.id.albumItemHeader_textView_eventName));

        // contributors
        pickFromMenu(controller, R.id.layoutAlertMainMenu_linearLayout_contributors);
        Intent contributors = shadowOf(album).getNextStartedActivity();
        assertEquals(GlobalListView.class.getName(), contributors.getComponent().getClassName());
        assertEquals("Contributors", contributors.getStringExtra("listType"));
        assertEquals(eventId, contributors.getLongExtra("listId", 0));

        // open the second photo
        rows(album).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.albumThumbnail_linearLayout_parent).performClick();
        Intent viewer = shadowOf(album).getNextStartedActivity();
        assertEquals(AlbumImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("position", -1));
        assertEquals(17, viewer.getParcelableArrayListExtra("mediaArrayList").size());

        // leave the live event
        pickFromMenu(controller, R.id.layoutAlertMainMenu_linearLayout_leave);
        waitFor("the album to close", album::isFinishing);
        // After leaving, the live viewers request as Bob answers with a text that starts with 404.
        assertTrue(call("GET", "events/" + eventId + "/live_viewers?privacyType=1", null, bob[0]).startsWith("404"));
    }

    @Test
    public void deletingTheAlbumsLastPhotoInTheViewerClosesTheAlbum() {
        String[] me = logIn("Ann");
        long eventId = startEvent(me[0]);
        postPhoto(me[0], eventId, 2);
        ActivityController<AlbumActivity> album = openAlbum(me[0]);

        rows(album.get()).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.albumThumbnail_linearLayout_parent).performClick();
        // The album goes to the background while the viewer runs, as it does on a device.
        album.pause();
        final AlbumImageViewActivity viewer = Robolectric.buildActivity(AlbumImageViewActivity.class,
                delivered(shadowOf(album.get()).getNextStartedActivity())).setup().get();
        viewer.findViewById(R.id.activityAlbumImageView_linearLayout_imageMenuDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the viewer to close", viewer::isFinishing);
        album.resume();
        // On coming back to the front with no photos left, the album finishes itself.
        assertTrue(album.get().isFinishing());
        // The media listing now answers 404 because the event holds no media.
        assertTrue(call("GET", "events/" + eventId + "/media?count=15", null, me[0]).startsWith("404"));
    }

    /** The album opened with this list and previous cursor, but no next cursor. */
    private static AlbumActivity openAlbum(Event event, ArrayList<Media> list, String prevCursor) {
        Intent intent = new Intent(app(), AlbumActivity.class).putExtra("extraAlbum", event)
                .putExtra("mediaArrayList", list).putExtra("prevCursor", prevCursor);
        Globals.isBlockActivityDoneOnAnyoneForAlbum = false;
        Globals.needToRefreshAlbum = false;
        Globals.MENU_SELECTION = -1;
        return Robolectric.buildActivity(AlbumActivity.class, delivered(intent)).setup().get();
    }

    @Test
    public void aNextPageLostToTheNetworkLeavesNoLoadingRow() throws Exception {
        String[] me = logIn("Ann");
        long eventId = startEvent(me[0]);
        for (int i = 0; i < 16; i++) postPhoto(me[0], eventId, 2);
        AlbumActivity album = openAlbum(me[0]).get();
        // Reset in the finally block, so the following tests see a reachable server even if this
        // one fails.
        server.unreachable = true; // the network is gone
        try {
            final RecyclerView rows = rows(album);
            rows.scrollToPosition(15);
            rows(album);
            waitFor("the failure", () -> "No internet connection!".equals(text(album, R.id.information_bar_textView)));
            // Still the header plus 15 photos, and row 15 keeps a photo's view type: the loading
            // row was taken out after the failure.
            assertEquals(16, rows.getAdapter().getItemCount());
            assertEquals(rows.getAdapter().getItemViewType(1), rows.getAdapter().getItemViewType(15));
        } finally {
            server.unreachable = false;
        }
    }

    @Test
    public void anAlbumOpenedWithoutANextCursorRefreshes() throws Exception {
        String[] me = logIn("Ann");
        long eventId = startEvent(me[0]);
        for (int i = 0; i < 16; i++) postPhoto(me[0], eventId, 2);
        Event event = newestEvent(me[0]);
        // Only the previous cursor is passed, so the album has no next cursor to page with.
        AlbumActivity album = openAlbum(event, event.getPaginatedMedia().getMediaList(), event.getPaginatedMedia().getPrevCursor());
        final RecyclerView rows = album.findViewById(R.id.activityAlbum_recyclerView_images);
        postPhoto(me[0], eventId, 2);
        EventListTest.pullDown((android.view.ViewGroup) album.findViewById(R.id.activityAlbum_swipeRefresh_images));
        // The pull-down refresh must bring the photo posted after opening, giving one more row
        // than the 16 shown at first.
        waitFor("the new photo", () -> rows.getAdapter().getItemCount() == 17);
    }

    @Test
    public void aPhotoWithoutAnOwnerIsListed() {
        String[] me = logIn("Ann");
        postPhoto(me[0], startEvent(me[0]), 2);
        Event event = newestEvent(me[0]);
        ArrayList<Media> list = event.getPaginatedMedia().getMediaList();
        // Inserting at 0 makes the ownerless photo the first photo row, just under the header.
        list.add(0, new Media(list.get(0).getId() + 1000)); // a photo that names no owner
        RecyclerView rows = rows(openAlbum(event, list, null));
        // The ownerless photo shows an empty owner name, while the signed-in user's own photo in
        // row 2 shows "Me".
        assertEquals("", text(rows.findViewHolderForAdapterPosition(1).itemView, R.id.albumThumbnail_textView_ownerName));
        assertEquals("Me", text(rows.findViewHolderForAdapterPosition(2).itemView, R.id.albumThumbnail_textView_ownerName));
    }
}
