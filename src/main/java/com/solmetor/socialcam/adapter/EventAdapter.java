/*
 * Binds a list of Event objects to RecyclerView rows, where rows with a negative sentinel id
 * become placeholders (loader, dummy, no-event and upload states) and the rest show an event card.
 * The card shows the event's name, counts, times, a grid of thumbnails and a header built from
 * contributor avatars. The adapter is its own click listener: onClick tells views apart by id, and
 * reads an Event from the tag of count, menu and header views. Thumbnails carry an EventMediaCombo
 * tag, and their clicks are handled in onClick's catch block. Paging runs through isLoading and
 * hasMore: binding the last real row calls the load-more listener, and the host must then call
 * notifyDataChanged to clear isLoading.
 */
package com.solmetor.socialcam.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.solmetor.socialcam.AlbumActivity;
import com.solmetor.socialcam.AlbumImageViewActivity;
import com.solmetor.socialcam.CameraActivity;
import com.solmetor.socialcam.GlobalListView;
import com.solmetor.socialcam.R;
import com.solmetor.socialcam.helper.OnLoadMoreListener;
import com.solmetor.socialcam.invite.InviteFriendActivity;
import com.solmetor.socialcam.models.Event;
import com.solmetor.socialcam.models.EventMediaCombo;
import com.solmetor.socialcam.models.Media;
import com.solmetor.socialcam.models.User;
import com.solmetor.socialcam.share.ShareEventActivity;
import com.solmetor.socialcam.utils.ApiUtils;
import com.solmetor.socialcam.utils.EventUtils;
import com.solmetor.socialcam.utils.Globals;
import com.solmetor.socialcam.utils.ImageUtils;
import com.solmetor.socialcam.utils.InformationUtils;
import com.solmetor.socialcam.utils.SessionManager;
import com.solmetor.socialcam.utils.Utils;
import com.stfalcon.multiimageview.MultiImageView;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the same onClick instance serves the menu, count and header
 * views of every row, the thumbnail image views, and the buttons inside the menu dialog.
 */
public class EventAdapter extends RecyclerView.Adapter<EventAdapter.ViewHolder> implements View.OnClickListener {


    /*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    ** Constants
    **~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
    public static final int ALBUM_ID_LOAD_VIEW                              = -1;
    /**
     * These negative ids mark fake Event rows that the host puts in the data list; getItemViewType
     * maps each one to a view type below, and any other id is treated as a real event.
     */
    public static final int ALBUM_ID_DUMMY_VIEW                             = -2;
    public static final int ALBUM_ID_NO_EVENT_NO_LIVE_VIEW                 = -3;
    public static final int ALBUM_ID_NO_EVENT_IS_LIVE_VIEW                  = -4;
    public static final int ALBUM_ID_NO_EVENT_IS_LIVE_VIEW_UPLOADING        = -5;
    public static final int ALBUM_ID_NO_EVENT_IS_LIVE_VIEW_UPLOADING_FAILED = -6;

    /**
     * Internal view types. Only getItemViewType produces them and only onCreateViewHolder and
     * onBindViewHolder read them; LIVE_VIEW and REGULAR_VIEW share one layout and differ only in
     * what bind writes into it.
     */
    private static final int LIVE_VIEW                              = 0;
    private static final int REGULAR_VIEW                           = 1;
    private static final int LOAD_VIEW                              = 2;
    private static final int DUMMY_VIEW                             = 3;
    private static final int NO_EVENT_NO_LIVE_VIEW                  = 4;
    private static final int NO_EVENT_IS_LIVE_VIEW                  = 5;
    private static final int NO_EVENT_IS_LIVE_VIEW_UPLOADING        = 6;
    private static final int NO_EVENT_IS_LIVE_VIEW_UPLOADING_FAILED = 7;

    /**
     * Passed to showConfirmationDialog to pick the action behind "yes"; any value other than
     * ALERT_TYPE_UNFOLLOW leads to leaving the event.
     */
    public static final int ALERT_TYPE_UNFOLLOW     = 1;
    public static final int ALERT_TYPE_LEAVE        = 2;


    /**
     * Log tag for every Log.e call in the adapter.
     */
    private static final String TAG = "EventAdapter";




    /*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    ** Other member variables
    **~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
    private Context                             context;
    /**
     * The same list object the host passed in, not a copy: the host adds pages to it and the
     * unfollow callback removes from it, so both sides must notify the adapter after changing it.
     */
    private List<Event>                         data;
    /**
     * Called from onBindViewHolder when the last row is a real event; stays null until
     * setLoadMoreListener, which turns paging off.
     */
    private OnLoadMoreListener                  loadMoreListener;
    /**
     * Holds the most recently opened row menu so that the menu's own buttons, handled later in
     * onClick, can dismiss it; a new Dialog replaces it each time a menu opens.
     */
    private Dialog                              menuDialog;
    /**
     * Attached during bind to the failed-upload button; a listener set after a row is bound only
     * takes effect on that row's next bind.
     */
    private View.OnClickListener                failedAlertOnClickListener;

    /**
     * isLoading is set just before onLoadMore and cleared only by notifyDataChanged, so load-more
     * stays blocked until the host calls that method; hasMore=false stops it for good until set
     * back.
     */
    private boolean isLoading   = false;
    private boolean hasMore     = true;

    /**
     * Formats the event start time as abbreviated month, two-digit day, four-digit year and a
     * 12-hour clock with an AM/PM marker; only bind uses it, on the UI thread.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy, hh:mm a", Locale.getDefault());


    /*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    ** Constructor
    **~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/

    public EventAdapter(Context context, List<Event> data) {
        // The context is cast to Activity in many places (finish, runOnUiThread,
        // startActivityForResult), so it must be an Activity.
        this.context = context;
        this.data = data;


        // Month names follow the device locale, but the AM/PM markers are replaced so the time
        // always ends in the English "AM" or "PM" whatever the locale.
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        symbols.setAmPmStrings(new String[]{"AM", "PM"});
        sdf.setDateFormatSymbols(symbols);

    }


    /**
     * The sentinel ids are tested before isLive, so a placeholder row is never drawn as a live
     * card even if its live flag is set.
     */
    @Override
    public int getItemViewType(int position) {
        // Throws if position is out of range; RecyclerView only asks for positions below
        // getItemCount.
        Event event = data.get(position);

        if(event.getId()==ALBUM_ID_LOAD_VIEW)
            return LOAD_VIEW;
        else if(event.getId()==ALBUM_ID_DUMMY_VIEW)
            return DUMMY_VIEW;
        else if(event.getId()==ALBUM_ID_NO_EVENT_NO_LIVE_VIEW)
            return NO_EVENT_NO_LIVE_VIEW;
        else if(event.getId()==ALBUM_ID_NO_EVENT_IS_LIVE_VIEW)
            return NO_EVENT_IS_LIVE_VIEW;
        else if(event.getId()==ALBUM_ID_NO_EVENT_IS_LIVE_VIEW_UPLOADING)
            return NO_EVENT_IS_LIVE_VIEW_UPLOADING;
        else if(event.getId()==ALBUM_ID_NO_EVENT_IS_LIVE_VIEW_UPLOADING_FAILED)
            return NO_EVENT_IS_LIVE_VIEW_UPLOADING_FAILED;
        else if(event.isLive())
            return LIVE_VIEW;
        else
            return REGULAR_VIEW;
    }

    /**
     * Each view type inflates its own layout, except LIVE_VIEW and REGULAR_VIEW, which both use
     * the event card layout; the ViewHolder then finds whichever views that layout has.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int layout;

        switch (viewType)   {
            case LOAD_VIEW:
                layout = R.layout.layout_event_loader_item;
                break;

            case DUMMY_VIEW:
                layout = R.layout.layout_event_item_dummy;
                break;

            case NO_EVENT_NO_LIVE_VIEW:
                layout = R.layout.layout_event_no_event_no_live;
                break;

            case NO_EVENT_IS_LIVE_VIEW:
                layout = R.layout.layout_event_no_event_is_live;
                break;

            case NO_EVENT_IS_LIVE_VIEW_UPLOADING:
                layout = R.layout.layout_event_no_event_is_live_uploading;
                break;

            case NO_EVENT_IS_LIVE_VIEW_UPLOADING_FAILED:
                layout = R.layout.layout_event_no_event_is_live_uploading_failed;
                break;


            case LIVE_VIEW:
            case REGULAR_VIEW:
                layout = R.layout.layout_event_item;
                break;

            default:
                layout = 0;
                break;
        }

        // attachToRoot is false because RecyclerView attaches the returned view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(view);
    }



    /**
     * Fills whichever views the row's layout has; every field of the holder may be null, so each
     * block checks its view first and placeholder layouts skip most of the work.
     */
    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {

        // Stops this holder from being reused for another position, so the per-row timer and the
        // Glide callbacks that write into viewHolder later cannot land on a row now showing a
        // different event.
        viewHolder.setIsRecyclable(false);

        final Event event;


        // If the list shrank before this bind ran, the row is left unbound instead of crashing.
        try {
            event = data.get(position);
        }   catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return;
        }
        // Records the adapter position on the event; generateThumbnail sets it again, and the
        // thumbnail click handler logs it.
        event.setPositionInList(position);


        // Load more data if reached at the end of list
        if (position >= getItemCount() - 1 && !isLoading && loadMoreListener != null && hasMore) {

            // Only a real event row fires load-more. With 10 items, position 9 is the last; if it
            // is the loader sentinel (view type LOAD_VIEW) nothing fires, and if it is a regular
            // event onLoadMore runs once and isLoading blocks further calls.
            if(getItemViewType(position) == REGULAR_VIEW || getItemViewType(position) == LIVE_VIEW) {
                Log.e(TAG, "Loading more albums");
                isLoading = true;
                loadMoreListener.onLoadMore();
            }
        }


        // Null checks are needed because placeholder layouts lack these ids and the ViewHolder
        // leaves their fields null.
        if(viewHolder.textViewEventName != null)
            viewHolder.textViewEventName.setText(event.getName());

        if(viewHolder.textViewContributorCount != null)
            viewHolder.textViewContributorCount.setText(String.valueOf(event.getTotalContributorCount()));

        // Plural only above one: a count of 2 gives "Contributors", while 1 and also 0 give
        // "Contributor"; the photo label below follows the same rule.
        if(viewHolder.textViewContributorText != null)
            viewHolder.textViewContributorText.setText(event.getTotalContributorCount() > 1? "Contributors" : "Contributor");

        if(viewHolder.textViewPhotoCount != null)
            viewHolder.textViewPhotoCount.setText(String.valueOf(event.getTotalMediaCount()));

        if(viewHolder.textViewPhotoText != null)
            viewHolder.textViewPhotoText.setText(event.getTotalMediaCount() > 1? "Photos" : "Photo");

        // The event is stored in the tag so onClick can read it back when the menu area is tapped.
        if(viewHolder.linearLayoutMenu != null) {
            viewHolder.linearLayoutMenu.setTag(event);
            viewHolder.linearLayoutMenu.setOnClickListener(this);
        }

        // Live events read "LIVE since " followed by the formatted start time, with the duration
        // view hidden; ended events read "Was LIVE for " followed by the duration. Whenever the
        // verbiage view exists, textViewDayHour is assumed to exist too.
        if(viewHolder.textViewDayHourVerbiage != null) {

            if(event.isLive())   {
                viewHolder.textViewDayHourVerbiage.setText("LIVE since ");
                viewHolder.textViewDayHour.setVisibility(View.GONE);
            }
            else {
                viewHolder.textViewDayHourVerbiage.setText("Was LIVE for ");
                viewHolder.textViewDayHour.setVisibility(View.VISIBLE);
            }
        }

        // The time span always shows the start time, for live and ended events alike.
        if(viewHolder.textViewTimeSpan != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(event.getStartTime());

            if(!event.isLive()) {
                // The duration comes from start and end times; the verbiage view is passed in as
                // well, so Utils.getHourDay may change its text after it was set above.
                String hourDay = Utils.getHourDay(event.getStartTime(), event.getEndTime(), viewHolder.textViewDayHourVerbiage);
                viewHolder.textViewDayHour.setText(hourDay);
            }

            String eventDate = sdf.format(cal.getTime());
            viewHolder.textViewTimeSpan.setText(eventDate);
        }

        if(viewHolder.linearLayoutThumbnails != null) {

            // The thumbnail grid is rebuilt on every bind, so the old grid is removed first to
            // avoid stacking grids in the container.
            viewHolder.linearLayoutThumbnails.removeAllViews();

            View thumbnailView = null;
            LayoutInflater li = LayoutInflater.from(context);

            Media media;

            // The layout is picked by the number of media in the loaded page, not by
            // getTotalMediaCount(). One to four media use the matching layout. Five or more use
            // the five-tile layout and read indices 0 to 4. An empty page shows no thumbnails.
            int totalMediaCount = event.getPaginatedMedia().getMediaList().size();
            // One media fills a single big tile, loaded with the big size suffix.
            if (totalMediaCount == 1) {

                thumbnailView = li.inflate(R.layout.event_thumnail_item_one, viewHolder.linearLayoutThumbnails, false);
                ImageView imageView = thumbnailView.findViewById(R.id.eventThumbnailItem_imageView_one);

                media = event.getPaginatedMedia().getMediaList().get(0);
                generateThumbnail(position, imageView, media, event, 0, Utils.DEFAULT_THUMBNAIL_SIZE_BIG);
            }
            else if (totalMediaCount == 2) {
                // Two media: both tiles use the big size suffix.
                thumbnailView = li.inflate(R.layout.event_thumnail_item_two, viewHolder.linearLayoutThumbnails, false);
                ImageView imageViewOne = thumbnailView.findViewById(R.id.eventThumbnailItem_imageView_one);
                ImageView imageViewTwo = thumbnailView.findViewById(R.id.eventThumbnailItem_imageView_two);

                media = event.getPaginatedMedia().getMediaList().get(0);
                generateThumbnail(position, imageViewOne, media, event, 0, Utils.DEFAULT_THUMBNAIL_SIZE_BIG);

                media = event.getPaginatedMedia().getMediaList().get(1);
                generateThumbnail(position, imageViewTwo, media, event, 1, Utils.DEFAULT_THUMBNAIL_SIZE_BIG);
            }
            else if (totalMediaCount == 3) {
                // Three media: the first tile is big and the other two use the default size
                // suffix.
                thumbnailView = li.inflate(R.layout.event_thumnail_item_three, viewHolder.linearLayoutThumbnails, false);
                ImageView imageViewOne = thumbnailView.findViewById(R.id.eventThumbnailItem_imageView_one);
                ImageView imageViewTwo = thumbnailView.findViewById(R.id.eventThumbnailItem_imageView_two);
                ImageView imageViewThree = thumbnailView.findViewById(R.id.eventThumbnailItem_imageView_three);

                media = event.getPaginatedMedia().getMediaList().get(0);
                generateThumbnail(position, imageViewOne, media, event, 0, Utils.DEFAULT_THUMBNAIL_SIZE_BIG);

                media = event.getPaginatedMedia().getMediaList().get(1);
                generateThumbnail(position, imageViewTwo, media, event, 1, Utils.DEFAULT_THUMBNAIL_SIZE);

                media = event.getPaginatedMedia().getMediaList().get(2);
                generateThumbnail(position, imageViewThree, media, event, 2, Utils.DEFAULT_THUMBNAIL_SIZE);
            }
            else if (totalMediaCount == 4) {
                // Four media: the first tile is big and the other three use the default size.
                thumbnailView = li.inflate(R.layout.event_thumnail_item_four, viewHolder.linearLayoutThumbnails, false);
                ImageView imageViewOne = thumbnailView.findViewById(R.id.eventThumbnailItem_imageView_one);
                ImageView imageViewTwo = thumbnailView.findViewById(R.id.eventThumbnailItem_imageView_two);
                ImageView imageViewThree = thumbnailView.findViewById(R.id.eventThumbnailItem_imageView_three);
                ImageView imageViewFour = thumbnailView.findViewById(R.id.eventThumbnailItem_imageView_four);

                media = event.getPaginatedMedia().getMediaList().get(0);
                generateThumbnail(position, imageViewOne, media, event, 0, Utils.DEFAULT_THUMBNAIL_SIZE_BIG);

                media = event.getPaginatedMedia().getMediaList().get(1);
                generateThumbnail(position, imageViewTwo, media, event, 1, Utils.DEFAULT_THUMBNAIL_SIZE);

                media = event.getPaginatedMedia().getMediaList().get(2);
                generateThumbnail(position, imageViewThree, media, event, 2, Utils.DEFAULT_THUMBNAIL_SIZE);

                media = event.getPaginatedMedia().getMediaList().get(3);
                generateThumbnail(position, imageViewFour, media, event, 3, Utils.DEFAULT_THUMBNAIL_SIZE);
            } else if (totalMediaCount > 4) {

                // Five or more media: the first two tiles are big and the last three use the
                // default size; media beyond index 4 in the page are not shown.
                thumbnailView = li.inflate(R.layout.event_thumnail_item_five, viewHolder.linearLayoutThumbnails, false);
                ImageView imageViewOne = thumbnailView.findViewById(R.id.eventThumbnailItem_imageView_one);
                ImageView imageViewTwo = thumbnailView.findViewById(R.id.eventThumbnailItem_imageView_two);
                ImageView imageViewThree = thumbnailView.findViewById(R.id.eventThumbnailItem_imageView_three);
                ImageView imageViewFour = thumbnailView.findViewById(R.id.eventThumbnailItem_imageView_four);
                ImageView imageViewFive = thumbnailView.findViewById(R.id.eventThumbnailItem_imageView_five);

                media = event.getPaginatedMedia().getMediaList().get(0);
                generateThumbnail(position, imageViewOne, media, event, 0, Utils.DEFAULT_THUMBNAIL_SIZE_BIG);

                media = event.getPaginatedMedia().getMediaList().get(1);
                generateThumbnail(position, imageViewTwo, media, event, 1, Utils.DEFAULT_THUMBNAIL_SIZE_BIG);

                media = event.getPaginatedMedia().getMediaList().get(2);
                generateThumbnail(position, imageViewThree, media, event, 2, Utils.DEFAULT_THUMBNAIL_SIZE);

                media = event.getPaginatedMedia().getMediaList().get(3);
                generateThumbnail(position, imageViewFour, media, event, 3, Utils.DEFAULT_THUMBNAIL_SIZE);

                media = event.getPaginatedMedia().getMediaList().get(4);
                generateThumbnail(position, imageViewFive, media, event, 4, Utils.DEFAULT_THUMBNAIL_SIZE);

                LinearLayout linearLayoutSeeAll = thumbnailView.findViewById(R.id.eventThumbnailItem_linearLayout_seeAll);
                // The overlay uses the server total, not the page size. With a total of 12 it
                // reads "+8", since four tiles are visible and the overlay covers the fifth; with
                // a total of exactly 5 it is hidden and all five tiles show.
                if(event.getTotalMediaCount() > 5) {
                    TextView textView = linearLayoutSeeAll.findViewById(R.id.eventThumbnailItem_textView_count);
                    textView.setText(String.format("+%d", event.getTotalMediaCount() - 4));
                    linearLayoutSeeAll.setVisibility(View.VISIBLE);
                    // Tapping the overlay opens the full album, the same screen the media count
                    // opens.
                    linearLayoutSeeAll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e(TAG, "See All Clicked");
                            openAlbumActivity(event);
                        }
                    });
                }
                else
                    linearLayoutSeeAll.setVisibility(View.GONE);
            }

            // Stays null when the page is empty, so an event with no loaded media shows an empty
            // container.
            if (thumbnailView != null)
                viewHolder.linearLayoutThumbnails.addView(thumbnailView);
        }

        if(viewHolder.imageViewLoader != null) {

            // The spinner starts only when no animation is attached, so binding again does not
            // restart the rotation.
            if(viewHolder.imageViewLoader.getAnimation() == null) {
                Animation loadAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_around_center_point);
                viewHolder.imageViewLoader.startAnimation(loadAnim);
            }
        }

        if(viewHolder.buttonOpenCamera != null) {

            // The view type is captured at bind time because the click handler runs later and
            // needs it to decide on the new-event extra.
            final int finalType = getItemViewType(position);
            viewHolder.buttonOpenCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, CameraActivity.class);
                    // NEW_TASK and CLEAR_TASK start the camera in a fresh task and clear the
                    // existing one; NO_HISTORY keeps the camera off the back stack. The current
                    // activity is finished after startActivity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    // Only the no-event, not-live placeholder asks the camera to start a new
                    // event; the other placeholders open it plainly.
                    if(finalType == NO_EVENT_NO_LIVE_VIEW)
                        intent.putExtra(CameraActivity.FLAG_START_NEW_EVENT, true);

                    context.startActivity(intent);
                    ((Activity)context).finish();
                }
            });
        }

        if(viewHolder.textViewDotDotDot != null) {

            // The tag marks that a timer already runs for this view, so binding again does not
            // start a second timer; the timer clears the tag when it stops.
            if(viewHolder.textViewDotDotDot.getTag() == null) {
                // Each Timer owns a background thread, so each tick is posted to the UI thread
                // before the text view is touched.
                final Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A row replaced or left behind with its screen is no longer in a
                                // window: its timer stops, and its next bind starts a new one.
                                if (!viewHolder.textViewDotDotDot.isAttachedToWindow()) {
                                    timer.cancel();
                                    viewHolder.textViewDotDotDot.setTag(null);
                                    return;
                                }
                                // Cycles ".", "..", "...", then back to "."; any other text is
                                // left unchanged, so the animation only moves if the view starts
                                // with one of those three strings.
                                if (viewHolder.textViewDotDotDot.getText().toString().equalsIgnoreCase(".")) {
                                    viewHolder.textViewDotDotDot.setText("..");
                                } else if (viewHolder.textViewDotDotDot.getText().toString().equalsIgnoreCase("..")) {
                                    viewHolder.textViewDotDotDot.setText("...");
                                } else if (viewHolder.textViewDotDotDot.getText().toString().equalsIgnoreCase("...")) {
                                    viewHolder.textViewDotDotDot.setText(".");
                                }
                            }
                        });
                    }
                };

                // First tick runs at once (delay 0), then every 1000 ms.
                timer.scheduleAtFixedRate(timerTask, 0, 1000);
                viewHolder.textViewDotDotDot.setTag("timer added");
            }
        }

        // With no listener set, the button keeps whatever listener the layout gives it.
        if(viewHolder.buttonFailedAlert != null && failedAlertOnClickListener != null) {
            viewHolder.buttonFailedAlert.setOnClickListener(failedAlertOnClickListener);
        }

        // Both count areas store the event in their tag; onClick opens the contributor list or the
        // album from them.
        if(viewHolder.linearLayoutContributorCount != null) {
            viewHolder.linearLayoutContributorCount.setTag(event);
            viewHolder.linearLayoutContributorCount.setOnClickListener(this);
        }

        if(viewHolder.linearLayoutMediaCount != null) {
            viewHolder.linearLayoutMediaCount.setTag(event);
            viewHolder.linearLayoutMediaCount.setOnClickListener(this);
        }

        if(viewHolder.multiImageViewEventHeader != null) {
            // Cleared before each bind, since the avatars load asynchronously and would otherwise
            // stack on earlier images.
            viewHolder.multiImageViewEventHeader.clear();
            viewHolder.multiImageViewEventHeader.setShape(MultiImageView.Shape.CIRCLE);

            // The header tag is the event, so tapping it opens the contributor list like the
            // contributor count does.
            viewHolder.multiImageViewEventHeader.setTag(event);
            viewHolder.multiImageViewEventHeader.setOnClickListener(this);

            if(event.isLive()) {
                // Live events show one fixed icon decoded at 128x128; the background is removed
                // before the icon is added.
                Glide.with(context).load(R.drawable.icon_live_event_heading).asBitmap().into(new SimpleTarget<Bitmap>(128,128) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        viewHolder.multiImageViewEventHeader.setBackground(null);
                        viewHolder.multiImageViewEventHeader.clear();
                        viewHolder.multiImageViewEventHeader.addImage(resource);
                    }
                });
            }
            else {

                // Collects one bitmap per contributor, keyed by the contributor's index. Glide
                // callbacks can arrive in any order, and the header is built only once all have
                // arrived. With 3 contributors arriving as index 2, then 0, then 1, the third
                // callback sees size 3 and builds the image. An empty contributor list loads
                // nothing and leaves the header cleared.
                final Map<Integer, Bitmap> map = new LinkedHashMap<>();

                for(final User contributor : event.getContributors())  {
                    String contributorProfilePicture = null;
                    int contributorProfilePictureId = -1;

                    // A contributor with a profile photo URL loads that URL; without one, a
                    // placeholder is picked by position: one for the first, another for the
                    // second, and a third for everyone after.
                    if(contributor.getProfile() != null && contributor.getProfile().getPhotoUrl() != null) {
                        contributorProfilePicture   = contributor.getProfile().getPhotoUrl();
                    }
                    else if(event.getContributors().indexOf(contributor) == 0)
                        contributorProfilePictureId = R.drawable.icon_avater_background_spaced_one;
                    else if(event.getContributors().indexOf(contributor) == 1)
                        contributorProfilePictureId = R.drawable.icon_avater_background_spaced_two;
                    else
                        contributorProfilePictureId = R.drawable.icon_avater_background_spaced_three;

                    // Each bitmap is decoded at 128x128 before being handed to the callback.
                    SimpleTarget<Bitmap> simpleTarget = new SimpleTarget<Bitmap>(128,128) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // The key is the contributor's index in the list, so
                            // ImageUtils.generateContributorImage can place each avatar whatever
                            // order the loads finish in.
                            map.put(event.getContributors().indexOf(contributor), resource);

                            if(map.size() == event.getContributors().size()) {
                                ImageUtils.generateContributorImage(viewHolder.multiImageViewEventHeader, map);
                            }
                        }
                    };

                    if(contributorProfilePicture != null) {
                        // DiskCacheStrategy.ALL caches both the source and the resized image, so
                        // the same avatar is not downloaded again on the next bind.
                        Glide.with(context).load(contributorProfilePicture).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).into(simpleTarget);
                    }
                    else if(contributorProfilePictureId != -1) {
                        Glide.with(context).load(contributorProfilePictureId).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).into(simpleTarget);
                    }
                    else if(event.getContributors().size() == 1) {
                        Glide.with(context).load(R.drawable.icon_avater_background_spaced).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).into(simpleTarget);
                    }
                    else {
                        Glide.with(context).load(R.drawable.icon_avater_background_spaced_small).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).into(simpleTarget);
                    }
                }
            }

        }

    }


    /**
     * Passes the event together with the media page already loaded and its cursors, so the album
     * screen can start from that page and page on. The result code lets the host activity handle
     * the result in onActivityResult.
     */
    private void openAlbumActivity(Event event) {
        Intent intent = new Intent(context, AlbumActivity.class);
        intent.putExtra(AlbumActivity.EXTRA_ALBUM, event);
        intent.putExtra("mediaArrayList", event.getPaginatedMedia().getMediaList());
        intent.putExtra("prevCursor", event.getPaginatedMedia().getPrevCursor());
        intent.putExtra("nextCursor", event.getPaginatedMedia().getNextCursor());

        ((Activity) context).startActivityForResult(intent, Utils.IMAGE_ACTIVITY_RESULT_CODE);
    }


    /**
     * mediaIndex is the index within the loaded page. It is stored on the media so the image viewer
     * opens at that item. Dummy rows get a faded grey image and no tag or click listener. Real
     * rows are tagged with an EventMediaCombo, which sends their clicks to the catch branch of
     * onClick.
     */
    private void generateThumbnail(int position, ImageView imageView, Media media, Event event, int mediaIndex, String sizeSuffix) {
        // A dummy row is detected from its position's view type, not from the media, so media may
        // be a placeholder object there and is never read.
        if(getItemViewType(position) == DUMMY_VIEW) {
            imageView.setAlpha(0.25f);
            Glide.with(context).load(R.drawable.dummy_image_grey).dontAnimate().fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
        } else {
            // The URL is the media's thumbnail path with the size suffix appended, so the same
            // media gives a different URL per tile size; a light grey placeholder shows while it
            // loads.
            Glide.with(context).load(media.getThumbnailPath()+ sizeSuffix).placeholder(R.drawable.image_light_grey)
                    .dontAnimate().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
            event.setPositionInList(position);
            // The index within the page is what the image viewer receives as its start position
            // when this tile is clicked.
            media.setPositionInList(mediaIndex);
            imageView.setTag(new EventMediaCombo(event, media));
            imageView.setOnClickListener(this);
        }
    }


    /**
     * A null list counts as empty, so a list built without data shows no rows.
     */
    @Override
    public int getItemCount() {
        return data !=null? data.size() : 0;
    }

    /**
     * Views with an Event tag run through the switch. Thumbnail views carry an EventMediaCombo, so
     * the cast to Event throws ClassCastException and the catch block opens the image viewer.
     */
    @Override
    public void onClick(View v) {

        try {
            final Event event = (Event) v.getTag();

            Log.e(TAG, "Clicked on album name = " + event.getName());

            // Row views and the menu dialog's buttons share this listener, so the view id alone
            // picks the action.
            switch (v.getId()) {

                case R.id.layoutEventItem_linearLayout_contributorCount:
                    Log.e(TAG, "Clicked on Contributor count");
                    showContributorCount(event);
                    break;

                case R.id.layoutEventItem_linearLayout_mediaCount:
                    Log.e(TAG, "Clicked on Media count");
                    openAlbumActivity(event);
                    break;

                case R.id.layoutEventItem_linearLayout_menu:

                    // A new dialog is built on every menu tap, and the field is overwritten so the
                    // menu's action buttons can dismiss it.
                    menuDialog = new Dialog(context);
                    menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    menuDialog.setCancelable(true);

                    // Live events get invite and leave, other events get unfollow. Edit, share and
                    // contributors are looked up in both layouts, so both must contain those buttons.
                    if(event.isLive())  {
                        menuDialog.setContentView(R.layout.layout_alert_event_menu_live);

                        Button layoutMenuAlbumInvite = menuDialog.findViewById(R.id.layout_menu_album_invite);
                        layoutMenuAlbumInvite.setTag(event);
                        layoutMenuAlbumInvite.setOnClickListener(this);

                        Button layoutMenuAlbumLeave = menuDialog.findViewById(R.id.layout_menu_album_leave);
                        layoutMenuAlbumLeave.setTag(event);
                        layoutMenuAlbumLeave.setOnClickListener(this);
                    }
                    else {
                        menuDialog.setContentView(R.layout.layout_alert_event_menu);
                        Button layoutMenuAlbumRemove = menuDialog.findViewById(R.id.layout_menu_album_unfollow);
                        layoutMenuAlbumRemove.setTag(event);
                        layoutMenuAlbumRemove.setOnClickListener(this);
                    }

                    // The edit, share and contributors buttons are wired the same way for both
                    // menu layouts; each gets the event as its tag so the next onClick can read
                    // it.
                    Button layoutMenuAlbumEdit = menuDialog.findViewById(R.id.layout_menu_album_editAlbumName);
                    layoutMenuAlbumEdit.setTag(event);
                    layoutMenuAlbumEdit.setOnClickListener(this);

                    Button layoutMenuAlbumShare = menuDialog.findViewById(R.id.layout_menu_album_share);
                    layoutMenuAlbumShare.setTag(event);
                    layoutMenuAlbumShare.setOnClickListener(this);

                    Button layoutMenuAlbumContributors = menuDialog.findViewById(R.id.layout_menu_album_contributors);
                    layoutMenuAlbumContributors.setTag(event);
                    layoutMenuAlbumContributors.setOnClickListener(this);

                    menuDialog.show();

                    break;

                // The avatar header does the same as the contributor count: it opens the
                // contributor list for this event.
                case R.id.layoutEventItem_multiImageView_eventHeader:
                    Log.e(TAG, "Clicked on multi image");

                    showContributorCount(event);
                    break;


                case R.id.layout_menu_album_contributors:
                    Log.e(TAG, "Menu clicked on contributor");
                    // Each menu action dismisses the menu first (invite and share do it after
                    // starting their screen), so the menu is not left open behind the next screen
                    // or dialog.
                    if(menuDialog != null)
                        menuDialog.dismiss();

                    showContributorCount(event);
                    break;

                case R.id.layout_menu_album_editAlbumName:
                    Log.e(TAG, "Menu clicked on edit name");
                    if(menuDialog != null)
                        menuDialog.dismiss();

                    showEditAlbumDialog(event);
                    break;

                case R.id.layout_menu_album_invite:
                    Log.e(TAG, "Menu clicked on invite");
                    // The invite screen is started with no extras, so it is not told which event
                    // is being shared.
                    context.startActivity(new Intent(context, InviteFriendActivity.class));

                    if(menuDialog != null)
                        menuDialog.dismiss();
                    break;

                case R.id.layout_menu_album_leave:
                    Log.e(TAG, "Menu clicked on leave event");

                    if(menuDialog != null)
                        menuDialog.dismiss();

                    // After leaving, the callback only redraws the list; the event is not removed
                    // from data here.
                    showConfirmationDialog(ALERT_TYPE_LEAVE, "Leave Event", "You will no longer see new photos of this event.\nAre you sure?", event, new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });

                    break;

                case R.id.layout_menu_album_share:
                    Log.e(TAG, "Clicked on share");
                    showShareActivity(event);

                    if(menuDialog != null)
                        menuDialog.dismiss();
                    break;

                case R.id.layout_menu_album_unfollow:
                    Log.e(TAG, "Menu clicked on unfollow event");

                    if(menuDialog != null)
                        menuDialog.dismiss();

                    // After unfollowing, the event is removed from the shared list and
                    // notifyDataChanged redraws it and clears isLoading.
                    showConfirmationDialog(ALERT_TYPE_UNFOLLOW, "Unfollow Event", "You will no longer have access to this event.\nAre you sure?", event, new Runnable() {
                        @Override
                        public void run() {
                            data.remove(data.indexOf(event));
                            notifyDataChanged();
                        }
                    });
                    break;


            }

        }
        catch (ClassCastException | NullPointerException e)  {
            e.printStackTrace();

            // Thumbnail views carry an EventMediaCombo tag instead of an Event
            EventMediaCombo eventMediaCombo = (EventMediaCombo) v.getTag();

            // Both positions were set by onBindViewHolder and generateThumbnail during the last
            // bind of this row.
            Log.e(TAG, "Clicked on album : "+ eventMediaCombo.getEvent().getPositionInList()+":"+eventMediaCombo.getMedia().getPositionInList());



            // The viewer gets the start index within the loaded page, the event id and total count
            // as strings, the next cursor and the loaded media, so it can open at the tapped image
            // and fetch more pages.
            Bundle bundle = new Bundle();
            bundle.putInt("position", eventMediaCombo.getMedia().getPositionInList());
            bundle.putString("albumId", String.valueOf(eventMediaCombo.getEvent().getId()));
            bundle.putString("albumImageCount", String.valueOf(eventMediaCombo.getEvent().getTotalMediaCount()));
            bundle.putString("nextCursor", eventMediaCombo.getEvent().getPaginatedMedia().getNextCursor());
            bundle.putParcelableArrayList("mediaArrayList", eventMediaCombo.getEvent().getPaginatedMedia().getMediaList());

            Intent intent = new Intent(context, AlbumImageViewActivity.class);
            intent.putExtras(bundle);
            ((Activity) context).startActivityForResult(intent, Utils.IMAGE_ACTIVITY_RESULT_CODE);

        }
    }



    /**
     * Builds a yes/no dialog. "Yes" starts the leave or unfollow action chosen by type, passing
     * onDone to EventUtils to run afterwards, and closes the dialog right away without waiting for
     * the result. "No" only closes it.
     */
    private void showConfirmationDialog(final int type, String title, String body, final Event event, final Runnable onDone) {
        final Dialog confirmationDialog = new Dialog(context);
        confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmationDialog.setContentView(R.layout.layout_alert_string_with_action);

        TextView textViewTitle = confirmationDialog.findViewById(R.id.layoutAlertStringWithAction_textView_title);
        textViewTitle.setText(title);

        TextView textViewBody = confirmationDialog.findViewById(R.id.layoutAlertStringWithAction_textView_body);
        textViewBody.setText(body);

        LinearLayout linearLayoutYes = confirmationDialog.findViewById(R.id.layoutAlertStringWithAction_linearLayout_yes);
        LinearLayout linearLayoutNo = confirmationDialog.findViewById(R.id.layoutAlertStringWithAction_linearLayout_no);


        linearLayoutYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(type == ALERT_TYPE_UNFOLLOW)
                    EventUtils.unfollowEvent(context, event, onDone);
                else
                    EventUtils.leaveEvent(context, event, onDone);

                confirmationDialog.dismiss();

            }
        });

        linearLayoutNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                confirmationDialog.dismiss();
            }
        });

        // show() throws BadTokenException when the activity window is gone; the error is logged
        // and no dialog appears.
        try {
            confirmationDialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * The event goes to the share screen as a Parcelable under the share screen's own extra key.
     */
    private void showShareActivity(Event event) {
        Intent intent = new Intent(context, ShareEventActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(ShareEventActivity.EXTRA_EVENT, event);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Opens the shared list screen set to contributor mode, with the event id as the list key.
     */
    private void showContributorCount(Event event) {
        Intent intent = new Intent(context, GlobalListView.class);
        intent.putExtra(Utils.KEY_LIST_TYPE, Utils.LIST_TYPE_CONTRIBUTOR);
        intent.putExtra(Utils.KEY_LIST_ID, event.getId());
        context.startActivity(intent);
    }

    /**
     * The edit dialog stays open until the server returns 200, so on an error or failed request
     * the user can try again with the text still entered.
     */
    private void showEditAlbumDialog(final Event event) {
        final Dialog editDialog = new Dialog(context);
        editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editDialog.setContentView(R.layout.layout_edit_album_name);

        try {
            // Opens the keyboard with the dialog; a null window is caught and logged, and the
            // dialog then opens without it.
            editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        final EditText editText = editDialog.findViewById(R.id.layoutEditAlbumName_editText);
        LinearLayout linearLayoutNo = editDialog.findViewById(R.id.layoutAlertStartEvent_linearLayout_no);
        LinearLayout linearLayoutSave = editDialog.findViewById(R.id.layoutAlertStartEvent_linearLayout_save);

        // The current name is filled in and fully selected, so typing replaces it at once.
        editText.setText(event.getName());
        editText.selectAll();


        linearLayoutSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Names are trimmed before checking and sending, so "  Trip  " is sent as "Trip"
                // and a name of only spaces is refused with a message.
                if (editText.getText().toString().trim().isEmpty())   {
                    InformationUtils.showInformation((Activity) context, "Please enter a name", InformationUtils.DANGER);
                }
                else {
                    // The progress dialog is dismissed in onFailure and at the start of
                    // onResponse, whatever the status code.
                    final ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setTitle("Please wait");
                    progressDialog.setMessage("Updating event name...");
                    progressDialog.show();

                    JSONObject jsonObject   = new JSONObject();
                    try {
                        jsonObject.put("name", editText.getText().toString().trim());
                        // The URL comes from replacing "{eventId}" in the events URL with the
                        // event id, the body is a JSON object with one "name" field, and the call
                        // carries the session's auth token. Every UI change in the callbacks goes
                        // through runOnUiThread.
                        ApiUtils.getInstance().patchApiCall(ApiUtils.APIURL_EVENTS.replace("{eventId}", String.valueOf(event.getId())), jsonObject.toString(), new SessionManager(context).getAuthToken(), new Callback() {
                            @Override
                            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                Log.e(TAG, "OnFailure @ EventAdapter change name");

                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog.isShowing())
                                            progressDialog.dismiss();

                                        // A transport failure always shows the no-connection
                                        // message, whatever the IOException was.
                                        InformationUtils.showInformation((Activity) context, Globals.noInternetConnection, InformationUtils.DANGER);
                                    }
                                });
                            }

                            @Override
                            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                                Log.e(TAG, "response : " + response.code());

                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog.isShowing())
                                            progressDialog.dismiss();
                                    }
                                });


                                try {
                                    // On 200, the name is read again from the edit text on the UI
                                    // thread and stored on the event; a live event also stores it
                                    // in the session. The list is then redrawn and the edit dialog
                                    // closed.
                                    if (response.code() == 200)    {

                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String newAlbumName = editText.getText().toString().trim();
                                                event.setName(newAlbumName);

                                                if(event.isLive()) {
                                                    SessionManager sessionManager = new SessionManager(context);
                                                    sessionManager.setLiveEventName(newAlbumName);
                                                }


                                                notifyDataSetChanged();
                                                editDialog.dismiss();
                                            }
                                        });
                                    }
                                    else if(response.code() == 401) {
                                        // A 401 logs the user out through Utils.logout and shows
                                        // no message; any other code shows the generic error and
                                        // leaves the dialog open.
                                        Utils.logout(new SessionManager(context));
                                    }
                                    else {
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                InformationUtils.showInformation((Activity) context, Globals.somethingWentWrong, InformationUtils.DANGER);
                                            }
                                        });
                                    }


                                } finally {
                                    // The response body is closed in every branch, including 401
                                    // and errors, so the connection is released.
                                    response.body().close();
                                }

                            }
                        });
                    } catch (JSONException e) {
                        // JSONObject.put fails only on an invalid value; the error is shown and no
                        // request is sent.
                        e.printStackTrace();
                        InformationUtils.showInformation((Activity) context, Globals.somethingWentWrong, InformationUtils.DANGER);
                    }
                }
            }
        });
        linearLayoutNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDialog.dismiss();
            }
        });

        editDialog.show();
    }


    /**
     * The host should call this rather than notifyDataSetChanged after adding a page, since it is
     * the only place that clears isLoading and lets load-more fire again.
     */
    public void notifyDataChanged() {
        notifyDataSetChanged();
        isLoading = false;
    }

    /**
     * False stops load-more at the end of the list; true lets it fire again on the next bind of
     * the last row.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * Must be set before rows bind; bind only attaches it when it is non-null.
     */
    public void setFailedAlertOnClickListener(View.OnClickListener onClickListener)   {
        this.failedAlertOnClickListener = onClickListener;
    }

    /**
     * Without a listener, reaching the end of the list does nothing.
     */
    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }


    /**
     * Looks up every id used by any row layout; ids absent from the inflated layout leave their
     * field null, which is why onBindViewHolder checks each field before use.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView    textViewEventName,
                    textViewPhotoCount,
                    textViewContributorCount,
                    textViewDayHour,
                    textViewTimeSpan,
                    textViewDayHourVerbiage,
                    textViewContributorText,
                    textViewPhotoText,
                    textViewDotDotDot;

        LinearLayout
                    linearLayoutMenu,
                    linearLayoutContributorCount,
                    linearLayoutThumbnails,
                    linearLayoutMediaCount,
                    linearLayoutHead,
                    linearLayoutFooter;
        ImageView   imageViewLoader;
        Button      buttonOpenCamera,
                    buttonFailedAlert;

        MultiImageView multiImageViewEventHeader;

        ViewHolder(View view) {
            super(view);

            textViewEventName = view.findViewById(R.id.layoutEventItem_textView_eventName);
            textViewPhotoCount = view.findViewById(R.id.layoutEventItem_textView_photoCount);
            textViewContributorCount = view.findViewById(R.id.layoutEventItem_textView_contributorCount);
            textViewDayHour = view.findViewById(R.id.layoutEventItem_textView_dayHour);
            textViewTimeSpan = view.findViewById(R.id.layoutEventItem_textView_timeSpan);
            textViewDayHourVerbiage = view.findViewById(R.id.layoutEventItem_textView_verbiage);
            linearLayoutMenu = view.findViewById(R.id.layoutEventItem_linearLayout_menu);
            linearLayoutContributorCount = view.findViewById(R.id.layoutEventItem_linearLayout_contributorCount);
            textViewContributorText = view.findViewById(R.id.layoutEventItem_textView_contributorText);
            linearLayoutMediaCount = view.findViewById(R.id.layoutEventItem_linearLayout_mediaCount);
            textViewPhotoText = view.findViewById(R.id.layoutEventItem_textView_photoText);
            linearLayoutThumbnails = view.findViewById(R.id.layoutEventItem_linearLayout_images);
            imageViewLoader = view.findViewById(R.id.layoutEventItem_imageView_loader);
            buttonOpenCamera = view.findViewById(R.id.layoutEvent_button_openCamera);
            // Only an upload-state layout is expected to have this id; its presence is what starts
            // the dot timer in bind.
            textViewDotDotDot = view.findViewById(R.id.layoutEventNoEventIsLiveUploading_dotDotDot);
            buttonFailedAlert = view.findViewById(R.id.layoutEvent_button_openFailedAlert);
            linearLayoutHead = view.findViewById(R.id.eventHeader_linearLayout_head);
            linearLayoutFooter = view.findViewById(R.id.eventHeader_linearLayout_footer);




            // Present only in the event card layout; holds the live icon or the contributor
            // avatars built during bind.
            multiImageViewEventHeader = view.findViewById(R.id.layoutEventItem_multiImageView_eventHeader);

        }
    }

}
