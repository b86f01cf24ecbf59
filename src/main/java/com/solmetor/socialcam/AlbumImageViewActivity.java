/*
 * Shows one album's photos full screen in a swipeable pager and lets the user download, share,
 * delete or change the privacy of the photo on screen. onCreate reads the album id, photo count,
 * paging cursor, media list and start position from the intent extras, builds one page view per
 * Media through addImageToViewer, then jumps to the start position. Each page change runs
 * displayMetaInfo, which records latestPosition, refreshes the owner, time and menu items, and
 * calls fetchImages to append the next server page when the user nears the end. latestPosition is
 * the shared index that every menu action reads, and mediaArrayList and the pager's views are kept
 * in the same order. On leaving, onBackPressed returns the album id and the possibly grown list as
 * the activity result.
 */
package com.solmetor.socialcam;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solmetor.socialcam.adapter.AlbumAdapter;
import com.solmetor.socialcam.helper.CustomFileProvider;
import com.solmetor.socialcam.models.Media;
import com.solmetor.socialcam.models.PrivacyType;
import com.solmetor.socialcam.models.event.PhotoEvent;
import com.solmetor.socialcam.models.request.MediaPrefUpdateRequest;
import com.solmetor.socialcam.models.response_helper.MediaList;
import com.solmetor.socialcam.services.NetworkChangeReceiver;
import com.solmetor.socialcam.utils.ApiUtils;
import com.solmetor.socialcam.utils.Globals;
import com.solmetor.socialcam.utils.InformationUtils;
import com.solmetor.socialcam.utils.RetrofitApiInterface;
import com.solmetor.socialcam.utils.SessionManager;
import com.solmetor.socialcam.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import needle.Needle;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements View.OnClickListener so one switch in onClick handles the delete, download, privacy,
 * share and menu buttons; the back button and viewer area use their own anonymous listeners.
 */
public class AlbumImageViewActivity extends AppCompatActivity implements View.OnClickListener {

    private String TAG = AlbumImageViewActivity.class.getSimpleName();
    private LinearLayout linearLayoutImageMenuParent, linearLayoutImageMenuDownload,
            linearLayoutImageMenuShare, linearLayoutImageMenuDelete, linearLayoutImageMenuPrivacy, linearLayoutViewer;
    private ImageView imageViewImageMenuPrivacy, imageViewPreview;
    private NetworkChangeReceiver networkChangeReceiver;
    private TextView textViewOwnerInfoTime, textViewOwnerInfoName;
    /**
     * Built when the field is initialised, from the shared ApiUtils Retrofit instance; fetchImages
     * and the privacy dialog both send their requests through it.
     */
    private RetrofitApiInterface apiInterface = ApiUtils.getInstance().getRetrofit().create(RetrofitApiInterface.class);
    private SessionManager sessionManager;
    private ViewPager viewPager;
    private DynamicPagerAdapter dynamicPagerAdapter;

    /**
     * Start index taken from the "position" extra; it is read once by setCurrentItem at the end of
     * onCreate.
     */
    private int selectedPosition = 0;

    /**
     * Index of the photo on screen. Only displayMetaInfo sets it, and only when the index lies
     * inside mediaArrayList. Delete, download, privacy, share and the viewer list all act on
     * mediaArrayList.get(latestPosition).
     */
    private int latestPosition;
    /**
     * Parsed from a String extra and lowered by one after a successful delete.
     */
    private int albumImageCount = 0;
    /**
     * Starts at -1 so the first addImageToViewer call raises it to 0. It is the index where the
     * next page view is inserted. After three photos are added it is 2, and the pages hold indexes
     * 0, 1 and 2.
     */
    private int viewPagerPosition = -1;
    /**
     * Cleared only when the server answers 404 to a page request; once false, displayMetaInfo
     * stops calling fetchImages.
     */
    private boolean hasMore = true;
    /**
     * Set while a page request is in flight so that repeated page changes near the end do not
     * start overlapping requests; both Retrofit callbacks clear it.
     */
    private boolean isAlreadyFetching = false;

    /**
     * Kept in the same order as the adapter's views, so page i shows mediaArrayList.get(i); every
     * append goes to both.
     */
    private ArrayList<Media> mediaArrayList;

    /**
     * Paging cursor sent with each fetch and replaced by the cursor in each accepted response. A
     * response whose cursor equals the current one is dropped.
     */
    private String nextCursor;
    private String albumId;
    private FrameLayout frameLayoutForIcons, frameLayoutForOwnerInfo;

    /**
     * Whether the icon bar and owner info are on screen; each single-finger tap on a photo flips
     * it.
     */
    private boolean isLabelShowed = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_image_view);
        // Plays the slide-in animation for this activity; onBackPressed and onPause use the
        // matching slide-out pair.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        sessionManager = new SessionManager(getApplicationContext());


        linearLayoutImageMenuParent = findViewById(R.id.activityAlbumImageView_linearLayout_imageMenuParent);
        linearLayoutImageMenuDownload = findViewById(R.id.activityAlbumImageView_linearLayout_imageMenuDownload);
        linearLayoutImageMenuShare = findViewById(R.id.activityAlbumImageView_linearLayout_imageMenuShare);
        linearLayoutImageMenuDelete = findViewById(R.id.activityAlbumImageView_linearLayout_imageMenuDelete);
        linearLayoutImageMenuPrivacy = findViewById(R.id.activityAlbumImageView_linearLayout_imageMenuPrivacy);
        imageViewImageMenuPrivacy = findViewById(R.id.activityAlbumImageView_imageView_imageMenuPrivacy);
        linearLayoutImageMenuDownload.setOnClickListener(this);
        linearLayoutImageMenuShare.setOnClickListener(this);
        linearLayoutImageMenuDelete.setOnClickListener(this);
        linearLayoutImageMenuPrivacy.setOnClickListener(this);


        Bundle bundle = getIntent().getExtras();

        albumId = bundle.getString("albumId");
        // The count arrives as a String extra, so it must be a decimal number; a missing or
        // non-numeric value makes Integer.parseInt throw NumberFormatException.
        albumImageCount = Integer.parseInt(bundle.getString("albumImageCount"));
        nextCursor = bundle.getString("nextCursor");
        mediaArrayList = bundle.getParcelableArrayList("mediaArrayList");
        // With no list there is nothing to page through, so the activity finishes through
        // onBackPressed and returns before any view is wired.
        if (mediaArrayList == null) {
            onBackPressed();
            return;
        }
        // The list handed over may begin with a header placeholder whose id equals
        // AlbumAdapter.IMAGE_ID_HEADER_VIEW; dropping it makes index 0 the first real photo, so
        // list and page indexes line up.
        if (mediaArrayList.get(0).getId() == AlbumAdapter.IMAGE_ID_HEADER_VIEW) {
            mediaArrayList.remove(0);
        }
        Log.e(TAG, "images size: " + mediaArrayList.size());
        // Applied only at the end of onCreate, after every page view exists, so the pager can jump
        // straight to it.
        selectedPosition = bundle.getInt("position");
        Log.e(TAG, "position: " + selectedPosition);

        //initialize dynamic image viewer
        dynamicPagerAdapter = new DynamicPagerAdapter();

        viewPager = findViewById(R.id.viewpager);
        viewPager.setPageMargin(0);
        viewPager.setAdapter(dynamicPagerAdapter);

        // Registered before setCurrentItem so later page changes reach displayMetaInfo.
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

        //initialize pager
        for (Media image : mediaArrayList) {
            addImageToViewer(image);
        }
        // These overlays are looked up after the pages are built, which works because the page
        // touch listeners only read them when a tap happens.
        frameLayoutForIcons = findViewById(R.id.frameLayout_for_icons);
        frameLayoutForOwnerInfo = findViewById(R.id.frameLayout_for_ownerInfo);

        findViewById(R.id.activityImageView_linearLayout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.activityImageView_linearLayout_menu).setOnClickListener(this);
        linearLayoutViewer = findViewById(R.id.albumImageView_linearLayout_viewer);

        // Tapping the viewer area opens the list of people who viewed the photo on screen.
        linearLayoutViewer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showViewerList();
            }
        });
        textViewOwnerInfoTime = findViewById(R.id.albumImageView_textView_ownerInfoTime);
        textViewOwnerInfoName = findViewById(R.id.albumImageView_textView_ownerInfoName);

        // Runs last so that pages, text views and menu items all exist before the first metadata
        // refresh.
        setCurrentItem(selectedPosition);
    }

    /**
     * Inflates one full-screen page, gives it the tap-to-toggle listener, starts the image load
     * and inserts the page at viewPagerPosition. It touches views and the adapter, so it must run
     * on the main thread; processImageList wraps its calls in runOnUiThread for that reason.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void addImageToViewer(Media image) {
        // Incremented before use, so the first call inserts at index 0 and each later call appends
        // after the last page.
        viewPagerPosition++;
        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.image_fullscreen_preview, null);
        // The field is overwritten on every call, so it holds the most recently added page's
        // image, not necessarily the one on screen.
        imageViewPreview = (ImageView) view.findViewById(R.id.image_preview);
        imageViewPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                final int action = motionEvent.getAction();
                final int pointerCount = motionEvent.getPointerCount();
                // Only a release with a single finger counts as a tap, so pinch and multi-touch
                // gestures leave the overlays alone.
                if (pointerCount == 1 && action == MotionEvent.ACTION_UP) {
                    if (isLabelShowed) {
                        // The overlays fade out first and are set to GONE 300 ms later so the
                        // animation can play before they leave the layout; the flag flips at once
                        // so the next tap fades them back in.
                        frameLayoutForIcons.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                                R.anim.fade_out));
                        frameLayoutForOwnerInfo.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                                R.anim.fade_out));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                frameLayoutForIcons.setVisibility(View.GONE);
                                frameLayoutForOwnerInfo.setVisibility(View.GONE);
                            }
                        }, 300);
                        isLabelShowed = false;
                    } else {
                        frameLayoutForIcons.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                                R.anim.fade_in));
                        frameLayoutForOwnerInfo.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                                R.anim.fade_in));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                frameLayoutForIcons.setVisibility(View.VISIBLE);
                                frameLayoutForOwnerInfo.setVisibility(View.VISIBLE);
                            }
                        }, 300);
                        isLabelShowed = true;
                    }
                }
                // Returning true consumes every touch event, including ACTION_DOWN, which is what
                // lets this listener receive the ACTION_UP of the same gesture.
                return true;
            }
        });
        try {
            Glide.with(AlbumImageViewActivity.this)
                    .load(image.getThumbnailPath() + Utils.DEFAULT_IMAGE_SIZE)
                    .thumbnail(Glide.with(AlbumImageViewActivity.this).load(R.raw.ring_blackbackground)
                            .override(64, 64).fitCenter().dontAnimate())
                    .dontAnimate()
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageViewPreview);
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Insert then notify, so the pager's count grows by one for every Media added.
        dynamicPagerAdapter.addView(view, viewPagerPosition);
        dynamicPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps the last selected page and scroll value so that a backward drag starting at page 0
     * closes the activity, and keeps the pager inside the list.
     */
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        int viewPagerSelectedPosition;
        float viewPagerPositionOffset;
        boolean goPreviousActivity = false;

        @Override
        public void onPageSelected(int position) {
            // Clamps the pager back to the last list entry if it ever selects a page beyond
            // mediaArrayList.
            if (position > mediaArrayList.size() - 1) {
                viewPager.setCurrentItem(mediaArrayList.size() - 1);
            }
            // Every selection refreshes metadata and may trigger loading the next page of photos.
            displayMetaInfo(position);
            viewPagerSelectedPosition = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            viewPagerSelectedPosition = position;
            // position + positionOffset is a running scroll coordinate. If it does not grow
            // compared with the previous callback and the drag began at page 0, the user is
            // pulling past the first photo, so the activity closes. Example: resting on page 0
            // with a previous value of 0.0, a pull toward the left edge reports 0 + 0.0, which is
            // not greater, so onBackPressed runs; a swipe toward page 1 reports something like 0 +
            // 0.25, which is greater, so nothing happens.
            float changeCalc = position + positionOffset;
            if (!(changeCalc > viewPagerPositionOffset)) {
                if (goPreviousActivity) {
                    if (position == 0) {
                        onBackPressed();
                    }
                }
            }
            viewPagerPositionOffset = changeCalc;
            if (position > mediaArrayList.size() - 1) {
                viewPager.setCurrentItem(mediaArrayList.size() - 1);
            }
        }


        @Override
        public void onPageScrollStateChanged(int state) {
            // Armed only when a drag starts while page 0 is selected; any other state change, such
            // as settling or idle, disarms it.
            if (viewPagerSelectedPosition == 0 && state == ViewPager.SCROLL_STATE_DRAGGING) {
                goPreviousActivity = true;
            } else {
                goPreviousActivity = false;
            }
        }
    };


    /**
     * Returns the album id, parsed as a long so albumId must be numeric, and the current list,
     * including pages appended during this visit, as RESULT_OK before finishing.
     */
    @Override
    public void onBackPressed() {
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        Intent intent = new Intent();
        intent.putExtra(Utils.EXTRA_EVENT_ID, Long.parseLong(albumId));
        intent.putParcelableArrayListExtra(Utils.EXTRA_MEDIA_LIST, mediaArrayList);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so onMessageEvent only receives events while the
        // activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is created once and reused; it is registered on every resume and
        // unregistered in the matching onPause.
        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver() {
                @Override
                public void onConnectionEstablished() {
                    Log.e(TAG, "got network back");
                }
            };
        }
        registerReceiver(networkChangeReceiver, intentFilter);
        Utils.hideKeyboardIfPossible(this);
        // Another screen can set this flag to make this viewer close as soon as it comes back to
        // the foreground.
        if (Globals.isBlockActivityDoneOnAnyoneForAlbum) {
            onBackPressed();
        }
        // Applies a viewer count that another screen left in Globals. -1 in either value means
        // unset, and both are reset to -1 after use so the update applies only once.
        // isViewerUpdated is cleared even when no valid pair is present.
        if (Globals.isViewerUpdated) {
            Globals.isViewerUpdated = false;
            if (Globals.viewerUpdatedId != -1 && Globals.viewerUpdatedCount != -1) {
                Media targetImage = null;
                // Scans the whole list; if the id appears more than once, the last match receives
                // the count.
                for (Media media : mediaArrayList) {
                    if (media.getId() == Globals.viewerUpdatedId) {
                        targetImage = media;
                    }
                }
                if (targetImage != null) {
                    Log.e(TAG, "Updating count");
                    targetImage.setViewerCount(Globals.viewerUpdatedCount);
                }
                Globals.viewerUpdatedId = -1;
                Globals.viewerUpdatedCount = -1;
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        // The null check is needed because the receiver is only created in onResume.
        if (networkChangeReceiver != null)
            unregisterReceiver(networkChangeReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    /**
     * Jumps without a smooth scroll, then calls displayMetaInfo directly with selectedPosition so
     * the first photo's info does not depend on the pager firing onPageSelected.
     */
    private void setCurrentItem(int position) {
        viewPager.setCurrentItem(position, false);
        displayMetaInfo(selectedPosition);
    }

    int MIN_DISTANCE = 300;
    int x1, x2;


    /**
     * Refreshes the UI for the page at middlePosition, triggers paging near the end of the list,
     * and works through up to four neighbours on each side on a background thread.
     */
    private void displayMetaInfo(int middlePosition) {
        final int finalPosition;
        // An index past the end sends the pager back to the last photo; in that branch
        // latestPosition keeps its previous value.
        if (middlePosition > mediaArrayList.size() - 1) {
            finalPosition = middlePosition;
            viewPager.setCurrentItem(mediaArrayList.size() - 1);
        } else {
            finalPosition = middlePosition;
            latestPosition = finalPosition;
        }
        // Guards the list lookup so an out-of-range index does not reach updateImageInformation.
        if (finalPosition < mediaArrayList.size()) {
            updateImageInformation(mediaArrayList.get(finalPosition));
        }
        // finalPosition + 1 >= size - 7 is the same as finalPosition >= size - 8, so fetching
        // starts once seven or fewer photos remain after the current one. Example: with 20 photos,
        // index 11 gives 12 >= 13, which is false, while index 12 gives 13 >= 13, which triggers
        // fetchImages. With fewer than eight photos, every position triggers it.
        if (finalPosition + 1 >= mediaArrayList.size() - 7) {
            if (hasMore) {
                Log.e(TAG, "Almost Last Image loading more");
                fetchImages();
            }
        }

        // Runs on a Needle background thread and builds Glide disk-cache requests for the
        // following and preceding photos, using the same URL suffix as the pages.
        Needle.onBackgroundThread().execute(new Runnable() {
            @Override
            public void run() {
                int currentPos = finalPosition;
                int count = 0;
                // Walks forward at most four photos, stopping at the end of the list or at a null
                // entry.
                while (count < 4 && (currentPos + 1) < mediaArrayList.size() &&
                        mediaArrayList.get(currentPos + 1) != null) {
                    Glide.with(AlbumImageViewActivity.this).load(mediaArrayList.get(currentPos + 1).getThumbnailPath() + Utils.DEFAULT_IMAGE_SIZE).diskCacheStrategy(DiskCacheStrategy.ALL);
                    currentPos++;
                    count++;
                }
                currentPos = finalPosition;
                count = 0;
                // Walks backward at most four photos, stopping before index 0 or at a null entry.
                while (count < 4 && currentPos - 1 >= 0 && (currentPos - 1) < mediaArrayList.size()
                        && mediaArrayList.get(currentPos - 1) != null) {
                    Glide.with(AlbumImageViewActivity.this).load(mediaArrayList.get(currentPos - 1).getThumbnailPath() + Utils.DEFAULT_IMAGE_SIZE).diskCacheStrategy(DiskCacheStrategy.ALL);
                    currentPos--;
                    count++;
                }
            }
        });
    }


    /**
     * Fills the owner name, capture time and privacy icon for one Media, and shows the delete and
     * privacy items only for the user's own media. A NullPointerException anywhere is swallowed,
     * so the fields not yet reached keep showing the previous photo's values.
     */
    private void updateImageInformation(Media image) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy, hh:mm a", Locale.getDefault());
            // getCapturedAt is treated as epoch milliseconds by Date(long) and formatted in the
            // device's default locale.
            String taken_at_time = sdf.format(new Date(image.getCapturedAt()));

            // The display name is resolved against the session's phone number.
            textViewOwnerInfoName.setText(String.format("%s", image.getOwner().getProfile().getDisplayName(sessionManager.getPhoneNumber())));

            // The icon is drawn as the view's background, so any source image and old background
            // resource are cleared first and only the privacy type's icon remains.
            imageViewImageMenuPrivacy.setBackgroundResource(0);
            imageViewImageMenuPrivacy.setImageDrawable(null);
            imageViewImageMenuPrivacy.setBackground(getResources().getDrawable(image.getPrivacyType().getIconResourceId()));

            try {
                // Owner-only actions appear only for media the user owns; if isMyMedia throws
                // NumberFormatException, both items are hidden.
                if (image.isMyMedia()) {

                    linearLayoutImageMenuDelete.setVisibility(View.VISIBLE);
                    linearLayoutImageMenuPrivacy.setVisibility(View.VISIBLE);
                } else {
                    linearLayoutImageMenuDelete.setVisibility(View.GONE);
                    linearLayoutImageMenuPrivacy.setVisibility(View.GONE);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                linearLayoutImageMenuDelete.setVisibility(View.GONE);
                linearLayoutImageMenuPrivacy.setVisibility(View.GONE);
            }
            textViewOwnerInfoTime.setText(taken_at_time);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }


    /**
     * Requests the next page of the album using the auth token, album id, current cursor and
     * Utils.MAXIMUM_IMAGE_LOAD_COUNT. A 401 logs the user out, a 200 hands the body to
     * processImageList, and a 404 ends paging. Other codes only release the guard, so a later page
     * change can try again.
     */
    private void fetchImages() {
        if (isAlreadyFetching) {
            return;
        }
        isAlreadyFetching = true;
        apiInterface.getImages(sessionManager.getAuthToken(), Long.parseLong(albumId), "", nextCursor, Utils.MAXIMUM_IMAGE_LOAD_COUNT)
                .enqueue(new Callback<MediaList>() {
                    @Override
                    public void onResponse(@NonNull Call<MediaList> call, @NonNull Response<MediaList> response) {
                        Log.e(TAG, "response code : " + response.code());
                        if (response.code() == 401) {
                            Utils.logout(sessionManager);
                        } else if (response.code() == 200) {
                            MediaList mediaList = response.body();
                            processImageList(mediaList);
                        } else if (response.code() == 404) {
                            hasMore = false;
                        }
                        // The error body is closed so its connection is released.
                        if (response.errorBody() != null) {
                            response.errorBody().close();
                        }
                        // Released in both callbacks; without this no further page could ever be
                        // requested.
                        isAlreadyFetching = false;
                    }

                    @Override
                    public void onFailure(@NonNull Call<MediaList> call, @NonNull Throwable t) {
                        Log.e(TAG, "Album get call failed");
                        isAlreadyFetching = false;
                    }
                });

    }

    /**
     * Appends one server page to both the list and the pager. A page whose cursor matches the
     * current one, compared case-insensitively, is treated as a repeat and dropped whole, so the
     * same photos are not added twice.
     */
    private void processImageList(final MediaList receivedMediaList) {

        if (receivedMediaList.getNextCursor().equalsIgnoreCase(nextCursor)) {
            Log.e(TAG, "Same cursor ignoring response");
            return;
        }
        nextCursor = receivedMediaList.getNextCursor();

        // List and page are appended together in one main-thread runnable, which keeps the index
        // match between mediaArrayList and the adapter.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Media medias : receivedMediaList.getMediaList()) {
                    mediaArrayList.add(medias);
                    addImageToViewer(medias);
                }
            }
        });
    }



    /**
     * Deletes the photo on screen, but only when the user owns it. The URL is built by filling the
     * {mediaId} and {eventId} placeholders. On success the ids are left in Globals for the album
     * and event screens, the count drops, and the activity closes and returns its result.
     */
    private void deletePhoto() {
        if (mediaArrayList.get(latestPosition).isMyMedia()) {
            ApiUtils.getInstance().deleteApiCall(ApiUtils.APIURL_EVENT_MEDIA_DELETE.replace("{mediaId}", String.valueOf(mediaArrayList.get(latestPosition).getId())).replace("{eventId}", albumId),
                    sessionManager.getAuthToken(), new okhttp3.Callback() {
                        @Override
                        public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                            Log.e(TAG, "Delete Media Error: onFailure");
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    InformationUtils.showInformation(AlbumImageViewActivity.this, Globals.noInternetConnection, InformationUtils.DANGER);
                                }
                            });
                        }

                        @Override
                        public void onResponse(@NonNull okhttp3.Call call, @NonNull okhttp3.Response response) throws IOException {
                            Log.e(TAG, "Delete Media response : " + response.code());
                            // Closing first is fine because only the status code is read
                            // afterwards.
                            response.close();
                            if (response.isSuccessful()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs on the main thread and reads latestPosition at that
                                        // moment to record which image was deleted.
                                        Globals.recentAlbumActivityImageId = mediaArrayList.get(latestPosition).getId();
                                        Globals.recentAlbumActivityAlbumId = Long.parseLong(albumId);
                                        Globals.isImageDeletedForAlbumActivity = true;
                                        Globals.isImageDeletedForEventActivity = true;
                                        albumImageCount--;
                                        onBackPressed();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        InformationUtils.showInformation(AlbumImageViewActivity.this, Globals.somethingWentWrong, InformationUtils.DANGER);

                                    }
                                });
                            }
                        }
                    });
        } else {
            Log.e(TAG, "Not the owner.Skipping delete.");
        }
    }


    /**
     * Creates a new MediaStore image row with a JPEG MIME type and a title, writes the bitmap into
     * it at JPEG quality 80, and offers the resulting content URI to a share chooser.
     */
    private void sharePhoto(Bitmap bm) {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("image/jpeg");

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "Social Cam");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream outstream = getContentResolver().openOutputStream(uri)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 80, outstream);
        } catch (Exception e) {
            System.err.println(e.toString());
            // Without the image there is nothing to share.
            InformationUtils.showInformation(this, Globals.somethingWentWrong, InformationUtils.DANGER);
            return;
        }

        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);

        startActivity(Intent.createChooser(sharingIntent, "Share"));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activityAlbumImageView_linearLayout_imageMenuDelete:
                // Deleting asks for confirmation first; only Yes calls deletePhoto, and both
                // buttons dismiss the dialog.
                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Delete Photo");
                alertDialog.setMessage("Do you really want to delete this photo?");
                alertDialog.setCancelable(true);

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        deletePhoto();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                break;
            case R.id.activityAlbumImageView_linearLayout_imageMenuDownload:
                // The receiver is created in onResume, so it exists whenever this button can be
                // clicked; with no network the click does nothing.
                if (!networkChangeReceiver.isConnectedToNetwork()) {
                    return;
                }
                InformationUtils.showInformation(this, "Download started", InformationUtils.SUCCESS);
                // Runs on a Needle background thread; downloadFileAsync then queues the actual
                // request with OkHttp.
                Needle.onBackgroundThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Uses the Utils.DOWNLOAD_IMAGE_SIZE suffix, not the
                            // DEFAULT_IMAGE_SIZE used for the pages.
                            downloadFileAsync(mediaArrayList.get(latestPosition).getThumbnailPath() + Utils.DOWNLOAD_IMAGE_SIZE);
                        } catch (Exception e) {
                            e.printStackTrace();
                            InformationUtils.showInformation(AlbumImageViewActivity.this, Globals.somethingWentWrong, InformationUtils.DANGER);
                        }
                    }
                });
                break;
            case R.id.activityAlbumImageView_linearLayout_imageMenuPrivacy:
                // Captured when the dialog opens; the request is sent with this Media's id.
                final Media currentMedia = mediaArrayList.get(latestPosition);
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.layout_alert_viewer_settings);
                dialog.setCancelable(true);
                PrivacyType type = currentMedia.getPrivacyType();

                final RadioButton radioButtonPublic = dialog.findViewById(R.id.layoutAlertViewerSettings_radioButton_public);
                final RadioButton radioButtonFriends = dialog.findViewById(R.id.layoutAlertViewerSettings_radioButton_friends);
                final RadioButton radioButtonMe = dialog.findViewById(R.id.layoutAlertViewerSettings_radioButton_me);
                // Preselects the current privacy; any type other than PUBLIC or FRIEND checks the
                // Me button.
                if (type == PrivacyType.PUBLIC) {
                    radioButtonPublic.setChecked(true);
                } else if (type == PrivacyType.FRIEND) {
                    radioButtonFriends.setChecked(true);
                } else {
                    radioButtonMe.setChecked(true);
                }

                dialog.findViewById(R.id.layoutAlertViewerSettings_linearLayout_save).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ProgressDialog progressDialog = new ProgressDialog(AlbumImageViewActivity.this);
                        progressDialog.setTitle("Please wait");
                        progressDialog.setMessage("Updating preference...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // Maps the checked button back to a type code; if neither Public nor
                        // Friends is checked, it falls through to ONLY_ME.
                        int type = radioButtonPublic.isChecked() ? PrivacyType.PUBLIC.getType() : radioButtonFriends.isChecked() ? PrivacyType.FRIEND.getType() : PrivacyType.ONLY_ME.getType();
                        MediaPrefUpdateRequest request = new MediaPrefUpdateRequest(type);
                        apiInterface.updateMediaAccess(sessionManager.getAuthToken(), Long.parseLong(albumId), currentMedia.getId(), request).enqueue(new Callback<Media>() {
                            @Override
                            public void onResponse(@NonNull Call<Media> call, @NonNull Response<Media> response) {
                                Log.e(TAG, "response code : " + response.code());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        if (response.code() == 200) {
                                            Media receivedMedia = response.body();
                                            // Replaces the entry with the Media the server
                                            // returns, so the menu and privacy icon reflect the
                                            // server's state. The dialog closes only here, so on
                                            // errors it stays open for another try.
                                            mediaArrayList.set(latestPosition, receivedMedia);
                                            updateImageInformation(mediaArrayList.get(latestPosition));
                                            dialog.dismiss();
                                        } else if (response.code() == 400) {
                                            InformationUtils.showInformation(AlbumImageViewActivity.this, "You must own the media to change access", InformationUtils.DANGER);
                                        } else {
                                            InformationUtils.showInformation(AlbumImageViewActivity.this, Globals.somethingWentWrong, InformationUtils.DANGER);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure(@NonNull Call<Media> call, @NonNull Throwable t) {
                                Log.e(TAG, "media pref update failed");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        InformationUtils.showInformation(AlbumImageViewActivity.this, Globals.noInternetConnection, InformationUtils.DANGER);
                                    }
                                });
                            }
                        });
                    }
                });
                dialog.findViewById(R.id.layoutAlertViewerSettings_linearLayout_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;

            case R.id.activityAlbumImageView_linearLayout_imageMenuShare:
                // The image is fetched on a plain thread because network calls are not allowed on
                // the main thread; the modal progress dialog blocks the screen until the thread
                // dismisses it.
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage("Downloading Image...");
                pd.setCancelable(false);
                pd.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Fetches the same size variant the pager shows, not the download
                            // size.
                            URL url = new URL(mediaArrayList.get(latestPosition).getThumbnailPath() + Utils.DEFAULT_IMAGE_SIZE);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setDoInput(true);
                            connection.connect();
                            InputStream input = connection.getInputStream();
                            Bitmap bm = BitmapFactory.decodeStream(input);
                            input.close();
                            connection.disconnect();
                            if (bm == null)
                                throw new IOException("Not an image");
                            // Hands sharePhoto a mutable ARGB_8888 copy of the decoded image.
                            Bitmap bmps = bm.copy(Bitmap.Config.ARGB_8888, true);
                            sharePhoto(bmps);
                            // The progress dialog is dismissed on both the success and IOException
                            // paths; a body that is no image takes the IOException path.
                            pd.dismiss();
                        } catch (IOException e) {
                            e.printStackTrace();
                            pd.dismiss();
                        }
                    }
                }).start();


                break;
            case R.id.activityImageView_linearLayout_menu:
                // Tells MenuActivity, through Utils.EXTRA_CALLED_FROM, which screen opened it.
                Intent intent = new Intent(this, MenuActivity.class);
                intent.putExtra(Utils.EXTRA_CALLED_FROM, AlbumImageViewActivity.class.getSimpleName());
                startActivity(intent);
                break;
        }
    }

    /**
     * Opens the viewer list for the photo on screen, passing the list type, media id, album id and
     * whether the user owns the photo.
     */
    private void showViewerList() {
        Intent intent = new Intent(this, GlobalListView.class);
        Bundle bundle = new Bundle();
        bundle.putString(Utils.KEY_LIST_TYPE, Utils.LIST_TYPE_VIEWER);
        bundle.putLong(Utils.KEY_LIST_ID, mediaArrayList.get(latestPosition).getId());
        bundle.putLong(Utils.KEY_EVENT_ID, Long.parseLong(albumId));
        bundle.putBoolean("isMine", mediaArrayList.get(latestPosition).isMyMedia());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Saves one image into the public Pictures directory and reports progress through a
     * notification. The notification id is latestPosition, so downloads of different photos get
     * separate notifications while a repeat download of the same photo replaces its own. On
     * success the notification becomes a tap-to-view entry; on failure it is cancelled and an
     * error is shown.
     */
    public void downloadFileAsync(final String url) throws Exception {
        final int notificationID = latestPosition;
        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getPath();

        File dir = new File(path);
        // Creates the Pictures directory if it is missing.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The millisecond timestamp in the name means repeated downloads never overwrite an
        // earlier file.
        String timestamp = String.valueOf(System.currentTimeMillis());
        final String filePath = path + "/socialcam_downloaded_" + timestamp + ".jpg";

        final NotificationManager mNotifyManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());
        mBuilder.setContentTitle("Downloading Image!")
                .setContentText("Download in progress")
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.notification_icon);
        if (mNotifyManager != null) {
            mNotifyManager.notify(notificationID, mBuilder.build());
        }

        Log.e(TAG, "Starting download");
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        InformationUtils.showInformation(AlbumImageViewActivity.this, Globals.noInternetConnection, InformationUtils.DANGER);
                        if (mNotifyManager != null) {
                            mNotifyManager.cancel(notificationID);
                        }
                    }
                });

            }

            @Override
            public void onResponse(@NonNull okhttp3.Call call, @NonNull okhttp3.Response response) throws IOException {
                if (!response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            InformationUtils.showInformation(AlbumImageViewActivity.this, Globals.somethingWentWrong, InformationUtils.DANGER);
                            if (mNotifyManager != null) {
                                mNotifyManager.cancel(notificationID);
                            }
                        }
                    });
                    // The failed response is closed here because its body is never read.
                    response.close();
                    return;
                }

                try (FileOutputStream outPut = new FileOutputStream(filePath)) {
                    // bytes() reads the whole body into memory before writing it to the file.
                    outPut.write(response.body().bytes());
                }


                Log.e(TAG, "Download complete");

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                File file = new File(filePath);
                // Builds the content URI through CustomFileProvider with the authority packageName
                // + ".provider", and grants read access so the viewer app can open the file.
                Uri dataUri = CustomFileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
                intent.setDataAndType(dataUri, "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Request code 0 and flags 0 are passed, so the tap opens the image viewer with
                // the intent built above.
                PendingIntent activity = PendingIntent.getActivity(AlbumImageViewActivity.this, 0, intent, 0);
                mBuilder.setContentTitle("Download completed");
                mBuilder.setContentText("Tap to view the photo");
                mBuilder.setContentIntent(activity);
                mBuilder.setAutoCancel(true);
                if (mNotifyManager != null) {
                    mNotifyManager.notify(notificationID, mBuilder.build());
                }

            }
        });
    }

    /**
     * Sets stable, full-screen and hide-navigation layout flags, so content is laid out as though
     * the status and navigation bars were hidden while the bars stay on screen.
     */
    private void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility((View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
    }

    /**
     * Delivered on the main thread. Every PhotoEvent resets the unseen count; only
     * ACTION_PHOTO_COUNT, compared case-insensitively, marks the album and event screens for
     * refresh and records which album changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PhotoEvent event) {
        Log.e(TAG, "Photo count event triggered");
        sessionManager.resetUnseenCount(false);
        if (event.getAction().equalsIgnoreCase(PhotoEvent.ACTION_PHOTO_COUNT)) {
            Globals.needToRefreshAlbum = true;
            Globals.needToRefreshEvents = true;
            Globals.needToRefreshEventsAlbumId = event.getAlbumId();
        }
    }


    /**
     * Pager adapter over a list of prebuilt page views. instantiateItem attaches the stored view
     * instead of creating one, and destroyItem only detaches it, so every page view stays in
     * memory for as long as the adapter holds it.
     */
    public class DynamicPagerAdapter extends PagerAdapter {
        private ArrayList<View> views = new ArrayList<>();

        public DynamicPagerAdapter() {
        }

        @Override
        public int getItemPosition(Object object) {
            // Reports each view's current index, so after notifyDataSetChanged existing pages keep
            // their place and views no longer in the list are removed. Example: after a view at
            // index 1 is removed, the former index 2 now reports 1.
            int index = views.indexOf(object);
            if (index == -1)
                return POSITION_NONE;
            else
                return index;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Precondition: position must be within views.
            View v = views.get(position);
            container.addView(v);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));

        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the views themselves, so identity comparison is enough.
            return view == object;
        }

        public int addView(View v) {
            return addView(v, views.size());
        }

        /**
         * Inserting at a position shifts later views up by one; addImageToViewer always passes the
         * current size, so its pages are appended.
         */
        public int addView(View v, int position) {
            views.add(position, v);
            return position;
        }

        /**
         * v must already be in the adapter; otherwise indexOf gives -1 and views.remove throws
         * IndexOutOfBoundsException.
         */
        public int removeView(ViewPager pager, View v) {
            return removeView(pager, views.indexOf(v));
        }

        public int removeView(ViewPager pager, int position) {
            // ViewPager doesn't have a delete method; the closest is to set the adapter
            // again.  When doing so, it deletes all its views.  Then we can delete the view
            // from the adapter and finally set the adapter to the pager again.  Note
            // that we set the adapter to null before removing the view from "views" - that's
            // because while ViewPager deletes all its views, it will call destroyItem which
            // would otherwise look up a view that is no longer in the list.
            pager.setAdapter(null);
            views.remove(position);
            pager.setAdapter(this);

            return position;
        }

        public View getView(int position) {
            return views.get(position);
        }

    }

}
