package com.solmetor.socialcam;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventListTest extends AppTest {

    /**
     * An explicit intent gives the activity one as from a launch; setup takes it through create,
     * start and resume.
     */
    static EventActivity openEvents() {
        return Robolectric.buildActivity(EventActivity.class, new Intent(app(), EventActivity.class)).setup().get();
    }

    static View row(RecyclerView list, int position) {
        // RecyclerView only binds rows near the screen, so the list is scrolled and the looper
        // idled before the holder is looked up, or the lookup can return null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** How many faces the row's header draws. */
    static int faces(View row) {
        // A one-element array lets the anonymous Canvas increment the count.
        final int[] drawn = {0};
        // Only this overload of drawBitmap is counted, so each call through it is one face and
        // nothing is really drawn.
        row.findViewById(R.id.layoutEventItem_multiImageView_eventHeader).draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                drawn[0]++;
            }
        });
        return drawn[0];
    }

    /**
     * A finger pulls the list down from its top. The spinner then settles by an animation, at whose end a
     * drawn screen calls the spinner view's onAnimationEnd; Robolectric draws nothing, so that call is made here.
     */
    static void pullDown(ViewGroup swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Fifteen moves in 40 px steps take the finger from y 10 to 600, a 590 px pull.
        for (int y = 40; y <= 600; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 640, MotionEvent.ACTION_UP, 100, 600, 0));
        // One second of looper time lets the spinner's settle animation run before its end
        // callback is forced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // The spinner is whichever child is not the RecyclerView, so the order of the two children
        // does not matter.
        animationEnd.invoke(swipe.getChildAt(0) instanceof RecyclerView ? swipe.getChildAt(1) : swipe.getChildAt(0));
    }

    /** Seven events of mine (the last live, Bob's photos in the one before), and Bob's own event. */
    @Test
    public void showsEventsInPagesOfSixAndRefreshes() throws Exception {
        String[] me = logIn("Ann");
        String[] bob = newUser(newPhone(), "Bob");
        long live = 0;
        // Seven events leave one for the next page after the first six; the last one started stays
        // in live.
        for (int i = 0; i < 7; i++) {
            live = startEvent(me[0]);
            postPhoto(me[0], live, 1);
            // The sixth event gets Bob as a second contributor and five photos, six in all with
            // Ann's.
            if (i == 5) {
                joinEvent(bob[0], live);
                for (int k = 0; k < 5; k++) {
                    postPhoto(bob[0], live, 1);
                }
            }
        }
        // Only the seventh event is stored as live, so it is the top row and reads "LIVE since".
        goLive(live);
        long bobs = startEvent(bob[0]);
        postPhoto(bob[0], bobs, 1);
        // Bob's event gets its own name so it can be recognised at the top once it is shared.
        call("PATCH", "events/" + bobs, "{\"name\":\"Picnic\"}", bob[0]);

        EventActivity activity = openEvents();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.activityEvent_recyclerView_events);
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 6);
        final View top = row(list, 0);
        assertEquals("LIVE since ", text(top, R.id.layoutEventItem_textView_verbiage));
        assertNotNull(top.findViewById(R.id.eventThumbnailItem_imageView_one));
        final View second = row(list, 1);
        assertEquals("Was LIVE for ", text(second, R.id.layoutEventItem_textView_verbiage));
        // Five texts are joined with spaces so that one comparison covers the whole row.
        assertEquals("2 Contributors 6 Photos +2", text(second, R.id.layoutEventItem_textView_contributorCount) + " "
                + text(second, R.id.layoutEventItem_textView_contributorText) + " "
                + text(second, R.id.layoutEventItem_textView_photoCount) + " "
                + text(second, R.id.layoutEventItem_textView_photoText) + " "
                + text(second, R.id.eventThumbnailItem_textView_count));
        // Faces arrive after the rows are bound, hence the wait: one for the live event, two for
        // the event Bob joined.
        waitFor("the faces", () -> faces(top) == 1 && faces(second) == 2);

        row(list, 5); // scrolled to the end
        // The seventh row must have an event row's view type, not the loading row's, before the
        // page counts as loaded.
        waitFor("the next page", () -> list.getAdapter().getItemCount() == 7
                && list.getAdapter().getItemViewType(6) == list.getAdapter().getItemViewType(1));

        // Counting insertions shows what the refresh adds besides the events already listed.
        final int[] inserted = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] += itemCount;
            }
        });
        postPhoto(me[0], live, 1); // the listed live event comes back with the refresh
        call("POST", "events/" + bobs + "/share", "{\"shareWith\":" + me[1] + "}", bob[0]);
        row(list, 0); // back at the top
        pullDown((ViewGroup) activity.findViewById(R.id.activityEvent_swipeRefresh_events));
        waitFor("the shared event on top", () -> list.getAdapter().getItemCount() == 8);
        assertEquals("Picnic", text(row(list, 0), R.id.layoutEventItem_textView_eventName));
        // Only one insertion, for Picnic: the live event that returns with the refresh is not
        // added again.
        assertEquals(1, inserted[0]);
    }

    /** With the network down, a next page and a refresh fail: the loading row goes and the spinner stops. */
    @Test
    public void failedFetchesLeaveNoLoadingRowOrSpinner() throws Exception {
        String[] me = logIn("Ann");
        for (int i = 0; i < 7; i++) {
            postPhoto(me[0], startEvent(me[0]), 1);
        }
        final EventActivity activity = openEvents();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.activityEvent_recyclerView_events);
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 6);
        // All tests share one server, so the finally below clears the flag for the tests that
        // follow.
        server.unreachable = true;
        try {
            row(list, 5); // scrolled to the end
            waitFor("the failed page", () -> "No internet connection!".equals(text(activity, R.id.information_bar_textView)));
            // The count stays at six after the failed page, so no loading row is left behind.
            assertEquals(6, list.getAdapter().getItemCount());
            row(list, 0);
            final SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.activityEvent_swipeRefresh_events);
            pullDown(swipe);
            waitFor("the spinner to stop", () -> !swipe.isRefreshing());
        } finally {
            server.unreachable = false;
        }
    }

    /** The only photo of an event deleted in the viewer: back in the list, the event shows no thumbnails. */
    @Test
    public void eventWithoutPhotosLeftShowsNoThumbnails() {
        String[] me = logIn("Ann");
        postPhoto(me[0], startEvent(me[0]), 1);
        ActivityController<EventActivity> events = Robolectric.buildActivity(EventActivity.class,
                new Intent(app(), EventActivity.class)).setup();
        final RecyclerView list = (RecyclerView) events.get().findViewById(R.id.activityEvent_recyclerView_events);
        // The wait covers both the count and the first thumbnail, since the thumbnail only exists
        // once the row is bound with photos.
        waitFor("the event", () -> list.getAdapter().getItemCount() == 1
                && row(list, 0).findViewById(R.id.eventThumbnailItem_imageView_one) != null);
        row(list, 0).findViewById(R.id.eventThumbnailItem_imageView_one).performClick();
        Intent open = shadowOf(events.get()).getNextStartedActivity();
        // The list is paused as it would be behind the viewer, then resumed after the viewer
        // closes so that its resume brings the change in.
        events.pause();
        // The viewer gets copies of the extras, so the list must learn of the delete on its own,
        // not through shared objects.
        AlbumImageViewActivity viewer = Robolectric.buildActivity(AlbumImageViewActivity.class, delivered(open)).setup().get();
        viewer.findViewById(R.id.activityAlbumImageView_linearLayout_imageMenuDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the viewer to close", viewer::isFinishing);
        events.resume();
        waitFor("the event without photos", () -> text(row(list, 0), R.id.layoutEventItem_textView_photoCount).equals("0"));
        // With no photos left, the row has no first thumbnail view at all.
        assertNull(row(list, 0).findViewById(R.id.eventThumbnailItem_imageView_one));
    }

    /** A 404 list shows one row: start an event, or, while live without photos yet, open the camera. */
    @Test
    public void emptyListShowsWhatToDoNext() {
        String[] me = logIn("Ann");
        EventActivity activity = openEvents();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.activityEvent_recyclerView_events);
        waitFor("the empty list", () -> list.getAdapter().getItemCount() == 1
                && row(list, 0).findViewById(R.id.layoutEvent_button_openCamera) != null);
        row(list, 0).findViewById(R.id.layoutEvent_button_openCamera).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The empty row's button starts the camera with startNewEvent set.
        assertTrue(camera.getBooleanExtra("startNewEvent", false));

        // A live event with no photos changes the row to "Open Camera"; a new activity is opened
        // so the row is built for that state.
        goLive(startEvent(me[0]));
        final RecyclerView liveList = (RecyclerView) openEvents().findViewById(R.id.activityEvent_recyclerView_events);
        waitFor("the live row", () -> liveList.getAdapter().getItemCount() == 1
                && text(row(liveList, 0), R.id.layoutEvent_button_openCamera).equals("Open Camera"));
    }
}
