/*
 * Shows one event's media as a vertical list. Older items are paged in at the bottom as the user
 * scrolls, and newer ones are pulled in at the top by swipe-to-refresh or a photo-count bus event.
 * A single ArrayList is shared with AlbumAdapter: once real data arrives, slot 0 holds a header
 * marker Media, while dummy placeholder rows and a trailing loading row stand in for content until
 * the server answers. Every list request goes through fetchImages, whose Retrofit callbacks hand
 * results to processMediaList or processEmptyReturn; these change the list on the UI thread and
 * move nextCursor and prevCursor. onResume consumes process-wide Globals flags set by other
 * screens, clearing each one as it applies it, and onBackPressed returns the current list to the
 * caller.
 */
package com.solmetor.socialcam;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solmetor.socialcam.adapter.AlbumAdapter;
import com.solmetor.socialcam.helper.OnLoadMoreListener;
import com.solmetor.socialcam.invite.InviteFriendActivity;
import com.solmetor.socialcam.models.Event;
import com.solmetor.socialcam.models.Media;
import com.solmetor.socialcam.models.event.PhotoEvent;
import com.solmetor.socialcam.models.response_helper.MediaList;
import com.solmetor.socialcam.services.NetworkChangeReceiver;
import com.solmetor.socialcam.utils.ApiUtils;
import com.solmetor.socialcam.utils.EventUtils;
import com.solmetor.socialcam.utils.Globals;
import com.solmetor.socialcam.utils.InformationUtils;
import com.solmetor.socialcam.utils.RetrofitApiInterface;
import com.solmetor.socialcam.utils.SessionManager;
import com.solmetor.socialcam.utils.Utils;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AlbumActivity extends AppCompatActivity {

    private static final String TAG = AlbumActivity.class.getSimpleName();
    /**
     * Intent key for the Event parcelable. onCreate reads it and nearly every later method
     * dereferences event, so the caller must supply it.
     */
    public static final String EXTRA_ALBUM = "extraAlbum";

    private Event event;
    /**
     * The same instance is handed to AlbumAdapter, so every add or remove here must be followed by
     * a notify call. loadDummyLoadingData may replace this field with the caller's list before the
     * adapter is built.
     */
    private ArrayList<Media> mediaList = new ArrayList<>();
    private SessionManager sessionManager;
    private RecyclerView recyclerView;
    private AlbumAdapter albumAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout newPhotoLayout;

    private NetworkChangeReceiver networkChangeReceiver;

    private RetrofitApiInterface apiInterface = ApiUtils.getInstance().getRetrofit().create(RetrofitApiInterface.class);
    /**
     * Its pattern uses the default locale, but onCreate swaps in fixed AM and PM strings so the
     * marker reads the same in every locale.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy, hh:mm a", Locale.getDefault());

    /**
     * An empty string means "no cursor yet". nextCursor pages toward the bottom of the list and
     * prevCursor fetches newer items for the top. processMediaList treats both being empty as the
     * first page.
     */
    private String nextCursor = "";
    private String prevCursor = "";

    /**
     * Keeps loadNextImages and loadPreviousImages from starting a second request while one is in
     * flight. Both fetchImages callbacks clear it.
     */
    private boolean isAlreadyFetching = false;
    /**
     * True while the list holds only placeholder rows. It blocks openImageActivity, makes the
     * first successful response clear the list, and lets the network receiver retry.
     */
    private boolean listHasDummyData = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the entry animation applies to this launch.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        event = getIntent().getParcelableExtra(EXTRA_ALBUM);
        sessionManager = new SessionManager(getApplicationContext());

        // Only the AM/PM labels are replaced; month names and digits still follow the default
        // locale.
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        String[] amPmStrings = {"AM", "PM"};
        symbols.setAmPmStrings(amPmStrings);
        sdf.setDateFormatSymbols(symbols);

        // Cursors from the caller let paging continue from where the previous screen stopped
        // instead of starting a fresh first page.
        if (getIntent() != null && getIntent().getStringExtra("prevCursor") != null) {
            prevCursor = getIntent().getStringExtra("prevCursor");
        }
        if (getIntent() != null && getIntent().getStringExtra("nextCursor") != null) {
            nextCursor = getIntent().getStringExtra("nextCursor");
        }

        // processStaticViewData must run before initiateImageLoading, because the scroll listener
        // and processMediaList both touch newPhotoLayout, which it assigns.
        initiateRegularView();
        processStaticViewData();
        initiateImageLoading();
    }

    /**
     * Builds the list: refresh loads newer items, reaching the end loads older ones, and scrolling
     * back to the top hides the new-photo banner.
     */
    private void initiateImageLoading() {
        recyclerView = (RecyclerView) findViewById(R.id.activityAlbum_recyclerView_images);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activityAlbum_swipeRefresh_images);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPreviousImages();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // Must run before the adapter is created, because it may swap mediaList for the caller's
        // list and the adapter is given whatever mediaList holds at that moment.
        loadDummyLoadingData();

        albumAdapter = new AlbumAdapter(this, mediaList, sessionManager.getPhoneNumber(), event);
        albumAdapter.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Posting defers loadNextImages, because RecyclerView rejects structural
                // notifications made while it is computing a layout or dispatching a scroll.
                // loadNextImages inserts a row and notifies at once.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadNextImages();
                    }
                });
            }
        });
        recyclerView.setAdapter(albumAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The banner only advertises items above the viewport, so once the header at
                // position 0 is fully visible it has nothing left to point at.
                if (isFirstItemDisplaying()){
                    if (newPhotoLayout.getVisibility() != View.GONE)
                        newPhotoLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Entry point for the adapter's item taps. It does nothing while placeholders are shown. The
     * viewer receives the whole list plus the cursor so it can page on its own, and its changes
     * come back in onActivityResult.
     */
    public void openImageActivity(int position) {
        if (!mediaList.isEmpty() && !listHasDummyData) {
            Bundle intentBundle = new Bundle();
            intentBundle.putInt("position", position - 1); // headers count as 1 for each, so we need to subtract it
            intentBundle.putString("albumId", String.valueOf(event.getId()));
            intentBundle.putString("albumImageCount", String.valueOf(event.getTotalMediaCount()));
            intentBundle.putString("nextCursor", nextCursor);
            intentBundle.putParcelableArrayList("mediaArrayList", mediaList);

            Intent intent = new Intent(AlbumActivity.this, AlbumImageViewActivity.class);
            intent.putExtras(intentBundle);
            startActivityForResult(intent, Utils.IMAGE_ACTIVITY_RESULT_CODE);
        }
    }

    /**
     * isNext picks which cursor is sent and blanks the other. For example, with isNext false and
     * prevCursor "p1" the call carries prev "p1" and next "". Each page is capped at
     * Utils.MAXIMUM_IMAGE_LOAD_COUNT items.
     */
    private void fetchImages(final boolean isNext) {
        apiInterface.getImages(sessionManager.getAuthToken(),
                event.getId(),
                isNext ? "" : prevCursor,
                isNext ? nextCursor : "",
                Utils.MAXIMUM_IMAGE_LOAD_COUNT).enqueue(new retrofit2.Callback<MediaList>() {
            @Override
            public void onResponse(@NonNull Call<MediaList> call, @NonNull Response<MediaList> response) {
                Log.e(TAG, "response code : " + response.code());

                // For an isNext response this drops the last row, which loadNextImages set up as
                // the loading row. On the first load from loadDummyLoadingData it drops a
                // placeholder instead, which processMediaList clears anyway. It is posted before
                // any result handling, so it runs first.
                if (mediaList.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isNext) mediaList.remove(mediaList.size() - 1);
                        }
                    });
                }

                // 401 ends the session, 200 carries a page, and 404 means nothing more to load in
                // that direction. Any other status only shows a server message and leaves the list
                // and cursors as they were.
                if (response.code() == 401) {
                    Utils.logout(sessionManager);
                } else if (response.code() == 200) {
                    MediaList newMediaList = response.body();
                    processMediaList(newMediaList, isNext);
                } else if (response.code() == 404) {
                    processEmptyReturn(isNext);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            InformationUtils.showInformation(AlbumActivity.this, Globals.serverClosedOrNotResponding, InformationUtils.DANGER);
                        }
                    });
                }

                // Closing the error body releases the underlying connection for non-2xx replies.
                if (response.errorBody() != null)
                    response.errorBody().close();

                // Cleared here on the callback thread, so a new load can start even while the UI
                // work posted above is still queued.
                isAlreadyFetching = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only refresh calls started the spinner, so only they stop it.
                        if (!isNext && swipeRefreshLayout.isRefreshing())
                            swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onFailure(@NonNull Call<MediaList> call, @NonNull Throwable t) {
                // No list or cursor changes here beyond the loading row, so the same page can be
                // requested again later.
                Log.e(TAG, "Album get call failed");
                isAlreadyFetching = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loading row added by loadNextImages goes, as on a response.
                        if (isNext && !mediaList.isEmpty() && mediaList.get(mediaList.size() - 1).getId() == AlbumAdapter.IMAGE_ID_LOAD_VIEW) {
                            mediaList.remove(mediaList.size() - 1);
                            albumAdapter.notifyItemRemoved(mediaList.size());
                        }
                        // Stops the spinner the same way as the response path does.
                        if (!isNext && swipeRefreshLayout.isRefreshing())
                            swipeRefreshLayout.setRefreshing(false);
                        InformationUtils.showInformation(AlbumActivity.this, Globals.noInternetConnection, InformationUtils.DANGER);
                    }
                });
            }
        });
    }

    /**
     * The parameter shadows the field: mediaList is the server page, and
     * AlbumActivity.this.mediaList is the shared list. There are three cases: a first page adds
     * the header and all items, a next page appends, and a refresh inserts at index 1.
     * Collections.reverse mutates the response's own list. For example, response [A,B,C] becomes
     * [C,B,A], and inserting each at 1 gives [header,A,B,C,old...], which keeps the server order.
     */
    private void processMediaList(final MediaList mediaList, final boolean isNext) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean notifyMyself = false;

                // The first real page replaces the placeholders and re-enables load-more, which
                // processEmptyReturn may have turned off.
                if (listHasDummyData) {
                    AlbumActivity.this.mediaList.clear();
                    listHasDummyData = false;
                    albumAdapter.setHasMore(true);
                    albumAdapter.notifyDataChanged();
                }

                // Both cursors empty means no page has been shown yet. Cursors passed in by the
                // caller send even the first response to the else branch, so no header is added
                // here in that case.
                if (nextCursor.equalsIgnoreCase("") && prevCursor.equalsIgnoreCase("")) {
                    // Marks the first page so the new-photo banner is not shown for it.
                    notifyMyself = true;
                    nextCursor = mediaList.getNextCursor();
                    prevCursor = mediaList.getPrevCursor();

                    AlbumActivity.this.mediaList.add(new Media(AlbumAdapter.IMAGE_ID_HEADER_VIEW)); // adding header

                    for (Media media : mediaList.getMediaList()) {
                        AlbumActivity.this.mediaList.add(media);
                    }
                } else {
                    if (isNext) {
                        nextCursor = mediaList.getNextCursor();

                        for (Media media : mediaList.getMediaList()) {

                            AlbumActivity.this.mediaList.add(media);
                            // Items are notified one at a time at the tail so the adapter animates
                            // each insertion.
                            int insertedPosition = (AlbumActivity.this.mediaList.size() - 1);

                            albumAdapter.notifyItemInserted(insertedPosition);
                        }
                    } else {
                        prevCursor = mediaList.getPrevCursor();

                        Collections.reverse(mediaList.getMediaList());
                        for (Media media : mediaList.getMediaList()) {

                            AlbumActivity.this.mediaList.add(1, media);
                            // Each insert at 1 shifts the previous one down, which is why the page
                            // was reversed first.
                            albumAdapter.notifyItemInserted(1);
                        }

                        // Asks the events screen to refresh for this album. An already pending
                        // request is left as it is, so its album id is not overwritten.
                        if (!Globals.needToRefreshEvents) {
                            Globals.needToRefreshEventsAlbumId = event.getId();
                            Globals.needToRefreshEvents = true;
                        }
                    }
                }

                albumAdapter.notifyDataChanged();

                // The banner is shown only when a refresh added items at the top while the user is
                // scrolled away from the header.
                if (!isNext && !notifyMyself && !isFirstItemDisplaying()) {
                    newPhotoLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Handles a 404. Only a next-page miss stops load-more; a refresh with nothing new just
     * re-renders the list.
     */
    private void processEmptyReturn(boolean isNext) {
        if (isNext) {
            albumAdapter.setHasMore(false);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                albumAdapter.notifyDataChanged();
            }
        });
    }

    /**
     * Appends a loading row before the request. fetchImages removes it on a response or a failure,
     * so the two must stay paired.
     */
    private void loadNextImages() {
        if (isAlreadyFetching)
            return;

        isAlreadyFetching = true;
        Log.e(TAG, "Load More Called down Scroll" + (Looper.myLooper() == Looper.getMainLooper()));
        // This row is the one the fetchImages callbacks later take off the end.
        mediaList.add(new Media(AlbumAdapter.IMAGE_ID_LOAD_VIEW));
        albumAdapter.notifyItemInserted(mediaList.size() - 1);

        fetchImages(true);
    }

    /**
     * Shares the same guard as loadNextImages, so a refresh is dropped while a page load is
     * running.
     */
    private void loadPreviousImages() {
        Log.e(TAG, "Load More Called UP Scroll");

        if (isAlreadyFetching)
            return;

        isAlreadyFetching = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fetchImages(false);
            }
        });
    }

    /**
     * Reuses a list the caller already loaded, adding the header marker at 0 so positions match
     * the adapter's layout. Otherwise it shows three placeholder rows and starts the first
     * request.
     */
    private void loadDummyLoadingData() {
        if (getIntent() != null && getIntent().getParcelableArrayListExtra("mediaArrayList") != null) {
            listHasDummyData = false;
            mediaList = getIntent().getParcelableArrayListExtra("mediaArrayList");
            if (getIntent().getStringExtra("nextCursor") != null)
                nextCursor = getIntent().getStringExtra("nextCursor");
            mediaList.add(0, new Media(AlbumAdapter.IMAGE_ID_HEADER_VIEW)); // header
        } else {
            listHasDummyData = true;

            for (int i = 0; i < 3; i++) {
                mediaList.add(new Media(AlbumAdapter.IMAGE_ID_DUMMY_VIEW));
            }

            // Runs with isNext true. nextCursor is empty unless the caller passed one, so this
            // normally yields a first page.
            fetchImages(true);
        }
    }

    private void processStaticViewData() {
        newPhotoLayout = (LinearLayout) findViewById(R.id.activityAlbum_linearLayout_newPhoto);
        // Tapping the banner scrolls to the header and hides the banner.
        newPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.smoothScrollToPosition(0);
                        newPhotoLayout.setVisibility(View.GONE);
                    }
                });
            }
        });

        findViewById(R.id.activityAlbum_linearLayout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initiateRegularView() {
        findViewById(R.id.activityAlbum_linearLayout_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
    }

    /**
     * Returns true when the list is not built yet. With an empty adapter it returns false.
     * Otherwise it is true only when position 0, the header, is fully on screen.
     */
    private boolean isFirstItemDisplaying() {
        if (recyclerView == null) {
            return true;
        } else if (recyclerView.getAdapter().getItemCount() != 0) {
            int firstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition != RecyclerView.NO_POSITION && firstVisibleItemPosition == 0)
                return true;
        }
        return false;
    }

    /**
     * The menu screen reports the chosen entry through Globals.MENU_SELECTION, which onResume acts
     * on once this activity is back in front.
     */
    private void showMenu() {
        Intent intent = new Intent(AlbumActivity.this, MenuActivity.class);
        intent.putExtra(Utils.EXTRA_CALLED_FROM, AlbumActivity.class.getSimpleName());
        intent.putExtra(Utils.EXTRA_IS_LIVE, event.isLive());
        startActivity(intent);
    }

    /**
     * Opens the shared list screen in contributor mode for this event.
     */
    private void showContributorCount() {
        Intent intent = new Intent(AlbumActivity.this, GlobalListView.class);
        intent.putExtra(Utils.KEY_LIST_TYPE, Utils.LIST_TYPE_CONTRIBUTOR);
        intent.putExtra(Utils.KEY_LIST_ID, event.getId());
        startActivity(intent);
    }

    /**
     * Renames the event with a PATCH carrying {"name": trimmed text} to the event URL with its id
     * filled in. A blank or whitespace-only name is refused before any request. On 200 the event,
     * the live-event name in the session and the Globals update flags all change so other screens
     * can pick the new name up.
     */
    private void showEditAlbumDialog(final Event event) {
        final Dialog editDialog = new Dialog(AlbumActivity.this);
        editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editDialog.setContentView(R.layout.layout_edit_album_name);
        // getWindow can return null, so a failed keyboard request is only logged and the dialog
        // still opens.
        try {
            //noinspection ConstantConditions
            editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        final EditText editText = (EditText) editDialog.findViewById(R.id.layoutEditAlbumName_editText);
        LinearLayout noLayout = (LinearLayout) editDialog.findViewById(R.id.layoutAlertStartEvent_linearLayout_no);
        LinearLayout saveLayout = (LinearLayout) editDialog.findViewById(R.id.layoutAlertStartEvent_linearLayout_save);

        editText.setText(event.getName());
        editText.selectAll();
        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editText.getText().toString().trim().isEmpty())
                    InformationUtils.showInformation(AlbumActivity.this, "Please enter a name", InformationUtils.DANGER);
                else {
                    final ProgressDialog progressDialog = new ProgressDialog(AlbumActivity.this);
                    progressDialog.setTitle("Please wait");
                    progressDialog.setMessage("Updating event name...");
                    progressDialog.show();

                    JSONObject jsonObject = new JSONObject();
                    try{
                        jsonObject.put("name", editText.getText().toString().trim());

                        ApiUtils.getInstance().patchApiCall(ApiUtils.APIURL_EVENTS.replace("{eventId}", String.valueOf(event.getId())), jsonObject.toString(), sessionManager.getAuthToken(), new okhttp3.Callback() {
                            @Override
                            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                                Log.e(TAG, "OnFailure @ EventAdapter change name");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog.isShowing())
                                            progressDialog.dismiss();
                                        InformationUtils.showInformation(AlbumActivity.this, Globals.noInternetConnection, InformationUtils.DANGER);
                                    }
                                });
                            }

                            @Override
                            public void onResponse(@NonNull okhttp3.Call call, @NonNull okhttp3.Response response) throws IOException {
                                Log.e(TAG, "response : " + response.code());

                                // The progress dialog closes for every response before the status
                                // is checked.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog.isShowing())
                                            progressDialog.dismiss();
                                    }
                                });

                                // The finally block closes the body on every branch, including
                                // logout.
                                try {
                                    if (response.code() == 200) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The name is read again from the EditText when the
                                                // reply arrives, so the saved value reflects the
                                                // field's text at that moment.
                                                event.setName(editText.getText().toString().trim());
                                                if (event.isLive())
                                                    sessionManager.setLiveEventName(event.getName());
                                                Globals.albumNameUpdated = true;
                                                Globals.updatedAlbumId = event.getId();
                                                Globals.updatedAlbumName = event.getName();
                                                albumAdapter.updateEvent(event);
                                                editDialog.dismiss();
                                            }
                                        });
                                    } else if (response.code() == 401) {
                                        Utils.logout(sessionManager);
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                InformationUtils.showInformation(AlbumActivity.this, Globals.somethingWentWrong, InformationUtils.DANGER);
                                            }
                                        });
                                    }
                                } finally {
                                    response.body().close();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        InformationUtils.showInformation(AlbumActivity.this, Globals.somethingWentWrong, InformationUtils.DANGER);
                    }
                }
            }
        });
        noLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDialog.dismiss();
            }
        });

        editDialog.show();
    }

    /**
     * Delivered on the main thread, and only between onStart and onStop. A photo-count event
     * refreshes newer items and marks that album; every event also marks the events list for an
     * unseen-count refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PhotoEvent photoEvent) {
        Log.e(TAG, "Photo count event triggered");
        sessionManager.resetUnseenCount(false);

        if (photoEvent.getAction().equalsIgnoreCase(PhotoEvent.ACTION_PHOTO_COUNT)) {
            loadPreviousImages();
            Globals.needToRefreshEventsAlbumId = photoEvent.getAlbumId();
        }

        Globals.needToRefreshEvents = true; // anyway need to refresh for unseen count change (for unseen notification)
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is created once, registered on each resume and unregistered in onPause. On
        // reconnect it fetches only while placeholders are still showing.
        IntentFilter networkChangeFilter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver() {
                @Override
                public void onConnectionEstablished() {
                    Log.e(TAG, "got network back");
                    if (listHasDummyData)
                        fetchImages(false);
                }
            };
        }
        registerReceiver(networkChangeReceiver, networkChangeFilter);

        Utils.hideKeyboardIfPossible(AlbumActivity.this);

        // The viewer deleted an image. It is found by id, removed, and the total count is lowered.
        // If only the header is left afterwards (size 1), the screen closes.
        if (Globals.isImageDeletedForAlbumActivity) {
            Globals.isImageDeletedForAlbumActivity = false;

            int position = -1;

            for (Media media : mediaList) {
                if (media.getId() == Globals.recentAlbumActivityImageId) {
                    position = mediaList.indexOf(media);
                    break;
                }
            }

            if (position != -1) {
                mediaList.remove(position);
                event.setTotalMediaCount((event.getTotalMediaCount() - 1));
                Globals.currentTotalImageCount = event.getTotalMediaCount();
                albumAdapter.notifyItemRemoved(position);
                if (mediaList.size() == 1) {
                    finish();
                }
            }
        }

        // Another screen asked for newer items, and they are loaded as a refresh.
        if (Globals.needToRefreshAlbum) {
            Globals.needToRefreshAlbum = false;

            loadPreviousImages();
        }

        // A block changed what this user may see, so the list starts over. Clearing both cursors
        // makes the next reply a first page. Traced: [] becomes [loading], the response removes
        // the loading row to give [], and processMediaList then adds the header and the items.
        if (Globals.isBlockActivityDoneOnAnyoneForAlbum) {
            Globals.isBlockActivityDoneOnAnyoneForAlbum = false;
            Globals.isBlockActivityDoneOnAnyoneForGlobalListView = false;

            mediaList.clear();
            nextCursor = "";
            prevCursor = "";
            albumAdapter.setHasMore(true);
            albumAdapter.notifyDataChanged();
            loadNextImages();
        }

        // The menu choice is consumed once and reset to -1, so returning here again does not
        // repeat the action.
        if (Globals.MENU_SELECTION != -1) {
            if (Globals.MENU_SELECTION == Globals.MENU_INVITE) {
                Log.e(TAG, "Menu clicked on invite");
                startActivity(new Intent(AlbumActivity.this, InviteFriendActivity.class));
            } else if (Globals.MENU_SELECTION == Globals.MENU_CONTRIBUTOR) {
                Log.e(TAG, "Menu clicked on contributor");
                showContributorCount();
            } else if (Globals.MENU_SELECTION == Globals.MENU_EDIT_EVENT) {
                Log.e(TAG, "Menu clicked on edit name");
                showEditAlbumDialog(event);
            } else if (Globals.MENU_SELECTION == Globals.MENU_LEAVE) {
                Log.e(TAG, "Menu clicked on leave");
                EventUtils.leaveEvent(AlbumActivity.this, event, new Runnable() {
                    @Override
                    public void run() {
                        Globals.needToResetEvents = true;
                        onBackPressed();
                    }
                });
            }
            Globals.MENU_SELECTION = -1;
        }

        if (Globals.isViewerUpdated) {
            Globals.isViewerUpdated = false;
            // -1 in either value means no update; both are reset after use. If several rows share
            // the id, the loop keeps the last match.
            if (Globals.viewerUpdatedId != -1 && Globals.viewerUpdatedCount != -1) {
                Media updatedMedia = null;
                for (Media media : mediaList) {
                    if (media.getId() == Globals.viewerUpdatedId) {
                        updatedMedia = media;
                    }
                }

                if (updatedMedia != null) {
                    Log.e(TAG, "Updating count");
                    updatedMedia.setViewerCount(Globals.viewerUpdatedCount);
                    albumAdapter.notifyItemChanged(mediaList.indexOf(updatedMedia));
                }

                Globals.viewerUpdatedId = -1;
                Globals.viewerUpdatedCount = -1;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Plays the exit animation, the reverse of the one set in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        if (networkChangeReceiver != null)
            unregisterReceiver(networkChangeReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, so photo events arrive only while the screen is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Hands the event id and the list as it stands, marker rows included, back to the caller
     * before closing.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(Utils.EXTRA_EVENT_ID, event.getId());
        returnIntent.putParcelableArrayListExtra(Utils.EXTRA_MEDIA_LIST, mediaList);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Replaces rows the viewer changed, matched with Media's equals. set leaves the size
     * unchanged, so it is allowed inside the for-each without a ConcurrentModificationException.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Utils.IMAGE_ACTIVITY_RESULT_CODE && data != null) {
            ArrayList<Media> updatedMediaList = data.getParcelableArrayListExtra(Utils.EXTRA_MEDIA_LIST);

            for (Media media : mediaList) {
                if (updatedMediaList.contains(media)) {
                    mediaList.set(mediaList.indexOf(media), updatedMediaList.get(updatedMediaList.indexOf(media)));
                }
            }
            albumAdapter.notifyDataSetChanged();
        }
    }
}
