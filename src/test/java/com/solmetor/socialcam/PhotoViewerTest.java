/*
 * Robolectric tests of the full-screen photo viewer as an album opens it. openViewer builds the
 * album's extras from the newest event's first media page. Tests then drive the viewer's menu
 * (privacy, download, share, viewers, delete) and verify each effect through the server,
 * notifications and started intents. The media list carries a header row at index 0, so viewer
 * positions are one below row numbers. Static Globals flags are shared with other screens and are
 * reset or read around each viewer.
 */
package com.solmetor.socialcam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.solmetor.socialcam.models.Event;
import com.solmetor.socialcam.models.Media;
import com.solmetor.socialcam.utils.Globals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoViewerTest extends AppTest {

    /** The viewer as the album opens it: its rows (header first), the next cursor and the row tapped. */
    private static AlbumImageViewActivity openViewer(String token, int row) {
        // newestEvent gives the event with its first page of media. The page's next cursor lets
        // the viewer fetch the following page while the user pages.
        Event event = newestEvent(token);
        ArrayList<Media> rows = event.getPaginatedMedia().getMediaList();
        // A Media with id -3 goes first as the header row. Because position is row - 1, asking for
        // row 15 gives position 14, the last of 15 photos on the first page.
        rows.add(0, new Media(-3));
        Bundle bundle = new Bundle();
        bundle.putInt("position", row - 1);
        bundle.putString("albumId", String.valueOf(event.getId()));
        bundle.putString("albumImageCount", String.valueOf(event.getTotalMediaCount()));
        bundle.putString("nextCursor", event.getPaginatedMedia().getNextCursor());
        bundle.putParcelableArrayList("mediaArrayList", rows);
        Intent intent = new Intent(app(), AlbumImageViewActivity.class).putExtras(bundle);
        Globals.isBlockActivityDoneOnAnyoneForAlbum = false; // left by screens of earlier tests, it would close the viewer
        return Robolectric.buildActivity(AlbumImageViewActivity.class, delivered(intent)).setup().get();
    }

    /**
     * Reads the owner name shown for the current page.
     */
    private static String owner(AlbumImageViewActivity viewer) {
        return text(viewer, R.id.albumImageView_textView_ownerInfoName);
    }

    /**
     * Mine is posted first and Bob's fifteen after it. Opened on the last photo of page one, the
     * viewer must load a second page to reach mine.
     */
    @Test
    public void viewerPagesToOwnPhotoChangesItsPrivacyDownloadsSharesShowsViewersAndDeletesIt() {
        final String[] me = logIn("Ann");
        String[] bob = newUser(newPhone(), "Bob");
        final long eventId = startEvent(me[0]);
        joinEvent(bob[0], eventId);
        final long mine = postPhoto(me[0], eventId, 2);
        for (int i = 0; i < 15; i++) postPhoto(bob[0], eventId, 1);

        // the last photo of the first page: the next page (my photo) comes while it shows
        final AlbumImageViewActivity viewer = openViewer(me[0], 15);
        deliverConnectivity(viewer);
        assertEquals("Bob", owner(viewer));
        assertTrue(text(viewer, R.id.albumImageView_textView_ownerInfoTime).length() > 0);
        final ViewPager pager = viewer.findViewById(R.id.viewpager);
        // Sixteen pages means the 15 from the first page plus mine, so item 15 is my photo and its
        // owner reads "Me".
        waitFor("the next page", () -> pager.getAdapter().getCount() == 16);
        pager.setCurrentItem(15);
        assertEquals("Me", owner(viewer));

        // privacy: friends to public
        Dialog privacy = viewerSettings(viewer.findViewById(R.id.activityAlbumImageView_linearLayout_imageMenuPrivacy),
                R.id.layoutAlertViewerSettings_radioButton_public);
        // The dialog closes once the change is made, and Bob then appears among the photo's
        // viewers on the server.
        waitFor("the dialog to close", () -> !privacy.isShowing());
        assertTrue(call("GET", "events/" + eventId + "/media/" + mine + "/viewers", null, me[0]).contains("\"Bob\""));

        // download to Pictures, with a notification; as on a device, Pictures is in the external storage
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Pointing external storage at the parent of Pictures places the public Pictures folder
        // inside it. Exactly one file is expected there afterwards, so the folder must start
        // empty.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        viewer.findViewById(R.id.activityAlbumImageView_linearLayout_imageMenuDownload).performClick();
        final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the download", () -> {
            // Polling the notification with id 15 until its title reads "Download completed" waits
            // out the background download.
            Notification done = shadowOf(notifications).getNotification(15);
            return done != null && "Download completed".equals(shadowOf(done).getContentTitle());
        });
        assertEquals(1, pictures.listFiles().length);
        assertTrue(pictures.listFiles()[0].length() > 0);

        // share
        viewer.findViewById(R.id.activityAlbumImageView_linearLayout_imageMenuShare).performClick();
        waitFor("the share chooser", () -> {
            // peek leaves the intent queued so the next line can take it. A chooser wraps the real
            // send intent in EXTRA_INTENT, which is where the JPEG type is checked.
            Intent chooser = shadowOf(viewer).peekNextStartedActivity();
            return chooser != null && Intent.ACTION_CHOOSER.equals(chooser.getAction());
        });
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());

        // viewers
        viewer.findViewById(R.id.albumImageView_linearLayout_viewer).performClick();
        // The viewers tap starts the people list with the extras PeopleListTest uses for its own
        // photo: type Viewers, the photo id and isMine.
        Intent viewers = shadowOf(viewer).getNextStartedActivity();
        assertEquals("Viewers", viewers.getStringExtra("listType"));
        assertEquals(mine, viewers.getLongExtra("listId", 0));
        assertTrue(viewers.getBooleanExtra("isMine", false));

        // delete
        viewer.findViewById(R.id.activityAlbumImageView_linearLayout_imageMenuDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting finishes the viewer and leaves two flags in Globals for the album: that an
        // image was deleted, and which one.
        waitFor("the viewer to close", viewer::isFinishing);
        assertTrue(Globals.isImageDeletedForAlbumActivity);
        assertEquals(mine, Globals.recentAlbumActivityImageId);
        // Once the photo is deleted, its viewers endpoint answers 404.
        assertTrue(call("GET", "events/" + eventId + "/media/" + mine + "/viewers", null, me[0]).startsWith("404"));
    }

    /**
     * On Bob's photo both menu items are hidden. They are clicked anyway to show that neither
     * action takes effect.
     */
    @Test
    public void othersPhotoOffersNoDeleteOrPrivacyAndNeitherGoesThrough() {
        String[] me = logIn("Ann");
        String[] bob = newUser(newPhone(), "Bob");
        long eventId = startEvent(me[0]);
        joinEvent(bob[0], eventId);
        long his = postPhoto(bob[0], eventId, 1);

        final AlbumImageViewActivity viewer = openViewer(me[0], 1);
        View delete = viewer.findViewById(R.id.activityAlbumImageView_linearLayout_imageMenuDelete);
        View privacy = viewer.findViewById(R.id.activityAlbumImageView_linearLayout_imageMenuPrivacy);
        assertEquals(View.GONE, delete.getVisibility());
        assertEquals(View.GONE, privacy.getVisibility());

        // pressed all the same: the delete is not sent, and the server refuses the change
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog settings = viewerSettings(privacy, R.id.layoutAlertViewerSettings_radioButton_me);
        waitFor("the refusal", () -> "You must own the media to change access".equals(text(viewer, R.id.information_bar_textView)));
        // On refusal the settings dialog stays open, unlike the success case, which waits for it
        // to close.
        assertTrue(settings.isShowing());
        // Ann still appears among the viewers of Bob's photo, so the change to "me" was not
        // applied.
        assertTrue(call("GET", "events/" + eventId + "/media/" + his + "/viewers", null, bob[0]).contains("\"Ann\""));
    }

    /**
     * The stored image is overwritten with plain text by an HTTP PUT to its thumbnail URL. Share
     * must then close its waiting dialog and start nothing, because the data decodes to no bitmap.
     */
    @Test
    public void sharingAPhotoWhoseFileIsNoImageEndsTheWait() throws Exception {
        String[] me = logIn("Ann");
        postPhoto(me[0], startEvent(me[0]), 2);
        // the stored file is no longer an image
        okhttp3.Request put = new okhttp3.Request.Builder().url(newestEvent(me[0]).getPaginatedMedia().getMediaList().get(0).getThumbnailPath())
                .put(okhttp3.RequestBody.create(okhttp3.MediaType.parse("text/plain"), "not an image")).build();
        // Only the response is closed; its status is not checked.
        new okhttp3.OkHttpClient().newCall(put).execute().close();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device, such data decodes to no bitmap

        AlbumImageViewActivity viewer = openViewer(me[0], 1);
        viewer.findViewById(R.id.activityAlbumImageView_linearLayout_imageMenuShare).performClick();
        final Dialog wait = ShadowDialog.getLatestDialog();
        waitFor("the wait to end", () -> !wait.isShowing());
        // No chooser is started for an image that cannot be decoded.
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }
}
