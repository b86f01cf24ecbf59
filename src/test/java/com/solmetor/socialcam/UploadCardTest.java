package com.solmetor.socialcam;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.github.lzyzsd.circleprogress.CircleProgress;
import com.solmetor.socialcam.services.BackgroundUploadService;
import com.solmetor.socialcam.utils.DBHelper;
import com.solmetor.socialcam.utils.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadCardTest extends AppTest {

    /**
     * The last timestamp used, shared by every test so that each photo gets its own file name.
     */
    private static long lastShot;

    /** The camera saves a JPEG under the app's images folder and asks the upload service for it (CameraActivity). */
    static Intent takePhoto() throws Exception {
        // If the clock reads 1000 on two shots, the first gets 1000 and the second 1001. File
        // names and pictureTakenTime therefore never collide.
        long time = lastShot = Math.max(System.currentTimeMillis(), lastShot + 1);
        File folder = app().getExternalFilesDir("images");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, time + ".jpg"))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        SessionManager session = new SessionManager(app());
        Intent upload = new Intent(app(), BackgroundUploadService.class);
        upload.putExtra("pictureTakenTime", time);
        upload.putExtra("fileName", time + ".jpg");
        // The album is whatever live event the session holds, so a photo taken before goLive
        // carries no event.
        upload.putExtra("albumId", session.getLiveEventId());
        upload.putExtra("viewerPref", session.getPrivacyType().getType());
        upload.putExtra("restrictedUserList", new long[0]);
        return upload;
    }

    /** The system runs the upload service for this start and destroys it once it stops itself. */
    static void runUploads(Intent start) {
        // The start intent is delivered with flags 0 and start id 1, as one system start would
        // deliver it.
        final ServiceController<BackgroundUploadService> service =
                Robolectric.buildService(BackgroundUploadService.class, start).create().startCommand(0, 1);
        // The service uploads in the background. The test waits for it to stop itself instead of
        // waiting a fixed time, then destroys it as the system would.
        waitFor("the service to stop itself", () -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    static int photosOnServer(long eventId, String token) {
        String answer = call("GET", "events/" + eventId + "/media?count=15", null, token);
        // A reply with two "myMedia" keys splits into three pieces, which gives 2. A 404 counts as
        // 0.
        return answer.startsWith("404") ? 0 : answer.split("\"myMedia\"").length - 1;
    }

    @Test
    public void showsProgressAndRetriesOrDropsFailedPhotos() throws Exception {
        String[] me = logIn("Ann");
        long eventId = startEvent(me[0]);
        goLive(eventId);

        ActivityController<EventActivity> events = Robolectric.buildActivity(EventActivity.class,
                new Intent(app(), EventActivity.class)).setup();
        final ViewGroup card = (ViewGroup) events.get().findViewById(R.id.activityEvent_linearLayout_uploadPhotos);
        final List<CircleProgress> shown = new ArrayList<>();
        // Each progress circle is saved as its row is added, because the finished row is removed
        // again later. The saved circle can then still be read.
        card.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child.findViewById(R.id.layoutUploadingCard_circleProgress) != null) {
                    shown.add((CircleProgress) child.findViewById(R.id.layoutUploadingCard_circleProgress));
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        runUploads(takePhoto()); // taken while the list is open
        // Exactly one upload row appeared, and its circle reached 100.
        assertEquals(1, shown.size());
        assertEquals(100, shown.get(0).getProgress());
        assertEquals(1, photosOnServer(eventId, me[0]));
        // Once the finished photo's row leaves, only the card's one other child remains.
        waitFor("the photo to leave the card", () -> card.getChildCount() == 1);
        events.pause().stop().destroy();

        // With no network, both uploads fail and are kept as failed photos.
        online(false); // two photos taken offline fail; the list, opened again, shows them
        runUploads(takePhoto());
        runUploads(takePhoto());
        assertEquals(0, new SessionManager(app()).getCurrentlyUploading()); // nothing counted as uploading
        online(true);
        EventActivity activity = EventListTest.openEvents();
        final ViewGroup failedCard = (ViewGroup) activity.findViewById(R.id.activityEvent_linearLayout_uploadPhotos);
        // The two failed photos come after the child already on the card, at positions 1 and 2.
        waitFor("the failed photos", () -> failedCard.getChildCount() == 3);
        View retried = failedCard.getChildAt(1);
        View dropped = failedCard.getChildAt(2);
        assertEquals(View.VISIBLE, retried.findViewById(R.id.layoutUploadingCard_imageView_error).getVisibility());
        assertEquals(View.VISIBLE, dropped.findViewById(R.id.layoutUploadingCard_imageView_error).getVisibility());

        retried.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutAlertUploadFailed_linearLayout_retry).performClick();
        // The retry button only asks for the service, so the test runs the start it queued.
        runUploads(shadowOf(activity).getNextStartedService());
        // Two photos: the first one uploaded online, and the one just retried.
        assertEquals(2, photosOnServer(eventId, me[0]));

        dropped.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutAlertUploadFailed_linearLayout_delete).performClick();
        // The deleted row leaves the card. With the other photo retried, no failed image remains
        // stored.
        assertEquals(-1, failedCard.indexOfChild(dropped));
        assertTrue(new DBHelper(app()).getAllFailedImages().isEmpty());
    }

    /** One of two first photos failed: the list keeps the event of the other, however often it resumes. */
    @Test
    public void oneFailedOfTwoFirstPhotosKeepsTheListOnResume() throws Exception {
        String[] me = logIn("Ann");
        goLive(startEvent(me[0]));
        // The first photo goes up while online; the second fails offline.
        runUploads(takePhoto());
        online(false);
        runUploads(takePhoto());
        online(true);

        ActivityController<EventActivity> events = Robolectric.buildActivity(EventActivity.class,
                new Intent(app(), EventActivity.class)).setup();
        final RecyclerView list = (RecyclerView) events.get().findViewById(R.id.activityEvent_recyclerView_events);
        // The test waits for both the single row and its event name, so the row is known to be an
        // event row.
        waitFor("the event", () -> list.getAdapter().getItemCount() == 1
                && EventListTest.row(list, 0).findViewById(R.id.layoutEventItem_textView_eventName) != null);
        // Resuming reloads the list, and the row must still be the event, not be replaced.
        events.pause().resume();
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(EventListTest.row(list, 0).findViewById(R.id.layoutEventItem_textView_eventName) != null);
    }

    /** When every first photo failed, the empty list offers them; retried from there, they reach the server. */
    @Test
    public void failedFirstPhotosAreRetriedFromTheList() throws Exception {
        String[] me = logIn("Ann");
        long eventId = startEvent(me[0]);
        goLive(eventId);
        online(false);
        runUploads(takePhoto());
        online(true);

        EventActivity activity = EventListTest.openEvents();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.activityEvent_recyclerView_events);
        // With every photo failed, the row is the one with the open-failed button instead of an
        // event row.
        waitFor("the failed row", () -> list.getAdapter().getItemCount() == 1
                && EventListTest.row(list, 0).findViewById(R.id.layoutEvent_button_openFailedAlert) != null);
        EventListTest.row(list, 0).findViewById(R.id.layoutEvent_button_openFailedAlert).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutAlertUploadFailed_linearLayout_retry).performClick();
        runUploads(shadowOf(activity).getNextStartedService());
        assertEquals(1, photosOnServer(eventId, me[0]));
    }

    /** A photo saved just as the live event ended has no album: it fails, and the next photo still uploads. */
    @Test
    public void photoWithoutAnEventFailsAndTheNextOneUploads() throws Exception {
        String[] me = logIn("Ann");
        // Taken before any live event exists, so this photo's album names no event.
        Intent stray = takePhoto(); // no live event: album "not available"
        long eventId = startEvent(me[0]);
        goLive(eventId);
        // Both starts reach the same service instance, with start ids 1 and 2. The stray photo
        // must fail without keeping the second from uploading before the service stops.
        final ServiceController<BackgroundUploadService> service =
                Robolectric.buildService(BackgroundUploadService.class, stray).create().startCommand(0, 1);
        service.withIntent(takePhoto()).startCommand(0, 2);
        waitFor("the service to stop itself", () -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, photosOnServer(eventId, me[0]));
        // Nothing is left counted as uploading or listed by file name after the stray photo
        // failed.
        assertEquals(0, new SessionManager(app()).getCurrentlyUploading());
        assertTrue(new SessionManager(app()).getUploadingFileNames().isEmpty());
    }
}
