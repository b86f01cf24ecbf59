/*
 * Shows the user's albums as a paged list and a card of per-photo upload progress. Albums come
 * from the server through fetchAlbums, using two cursors: pull-to-refresh sends prevCursor and
 * scrolling to the end sends nextCursor. Placeholder rows stand in until the first real answer.
 * The upload card is driven by PhotoUploadEvent posts on EventBus, keyed by file name in two maps;
 * failed photos offer retry or delete, and retry restarts BackgroundUploadService. Flags in
 * Globals, set by other screens, are read and cleared in onResume; EventBus delivery needs the
 * onStart/onStop registration pair.
 */
package com.solmetor.socialcam;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solmetor.socialcam.adapter.EventAdapter;
import com.solmetor.socialcam.helper.CircleTransformer;
import com.solmetor.socialcam.helper.OnLoadMoreListener;
import com.solmetor.socialcam.invite.InviteFriendActivity;
import com.solmetor.socialcam.models.Event;
import com.solmetor.socialcam.models.FailedImage;
import com.solmetor.socialcam.models.Media;
import com.solmetor.socialcam.models.UploadImage;
import com.solmetor.socialcam.models.event.PhotoEvent;
import com.solmetor.socialcam.models.event.PhotoUploadEvent;
import com.solmetor.socialcam.models.response_helper.EventList;
import com.solmetor.socialcam.models.response_helper.MediaList;
import com.solmetor.socialcam.services.BackgroundUploadService;
import com.solmetor.socialcam.services.NetworkChangeReceiver;
import com.solmetor.socialcam.utils.ApiUtils;
import com.solmetor.socialcam.utils.DBHelper;
import com.solmetor.socialcam.utils.Globals;
import com.solmetor.socialcam.utils.InformationUtils;
import com.solmetor.socialcam.utils.RetrofitApiInterface;
import com.solmetor.socialcam.utils.SessionManager;
import com.solmetor.socialcam.utils.Utils;
import com.github.lzyzsd.circleprogress.CircleProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import needle.Needle;

import org.apache.commons.lang3.ArrayUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements View.OnClickListener only for the menu button, which onCreate registers with this
 * activity; every other view gets its own anonymous listener.
 */
public class EventActivity extends AppCompatActivity implements View.OnClickListener
{
	private static final String TAG = EventActivity.class.getSimpleName();

	private SwipeRefreshLayout swipeRefreshLayout;
	private RecyclerView recyclerView;
	private LinearLayout linearLayoutUploadCard, linearLayoutUploadingPhotos, linearLayoutBack;
	/**
	 * First child of the upload card, built in generateUploadingCard. Each rebuild reassigns it,
	 * and status 1 upload events shake it.
	 */
	private FrameLayout uploadingStaticImage;

	/**
	 * Loaded once in onCreate and reused for every shake of the static upload icon.
	 */
	private Animation uploadAnimation;

	private SessionManager sessionManager;
	private DBHelper dbHelper;

	private EventAdapter eventAdapter;
	/**
	 * The same list object is handed to EventAdapter, so each change here reaches the screen only
	 * after one of the adapter's notify calls.
	 */
	private List<Event> eventList = new ArrayList<>();
	/**
	 * Both maps are keyed by the photo's file name and hold the card's child frame and its
	 * progress ring. generateUploadingCard clears them, addUploadToUploadingCard fills them and
	 * removeUploadingFile drops single entries.
	 */
	private Map<String, View> uploadViewMap = new HashMap<>();
	private Map<String, CircleProgress> uploadProgressMap = new HashMap<>();
	private RetrofitApiInterface apiInterface = ApiUtils.getInstance().getRetrofit().create(RetrofitApiInterface.class);

	/**
	 * An empty string in both means nothing has been fetched yet. processAlbumList treats that
	 * pair as a first fetch and takes both cursors from the response.
	 */
	private String nextCursor = "", prevCursor = "";
	/**
	 * isAlreadyFetching starts true because onCreate fires a fetch at once, so scroll and pull
	 * triggers are ignored until it answers. listHasDummyData stays true until a 200 album list or
	 * single album replaces the placeholders. isForceUploadingClosed keeps upload events from
	 * reopening a card that processEmptyReturn hid.
	 */
	private boolean isAlreadyFetching = true, listHasDummyData = true,
			isForceUploadingClosed = false;
	/**
	 * Failures marked on the card since its last rebuild; compared with the first-session upload
	 * count when status 3 events arrive.
	 */
	private int uploadFailedCount = 0;
	/**
	 * Created lazily in the first onResume and reused, because it is registered in every onResume
	 * and unregistered in every onPause.
	 */
	private NetworkChangeReceiver networkChangeReceiver;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_up_animation, R.anim.slide_down_animation);
		setContentView(R.layout.activity_event);

		sessionManager = new SessionManager(getApplicationContext());
		dbHelper = new DBHelper(getApplicationContext());
		uploadAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

		// Cleared because the fetch at the end of onCreate loads everything, so onResume would
		// otherwise post a single-album refresh on top of it.
		Globals.needToRefreshEvents = false;

		// Runs on a background thread and rebuilds the card on the UI thread only if it moved any
		// names.
		updateSessionFailedImages();

		findViewById(R.id.activityEvent_linearLayout_menu).setOnClickListener(this);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activityEvent_swipeRefresh_events);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Pull-to-refresh asks for albums newer than prevCursor; loadPreviousAlbums stops
				// the spinner itself if a fetch is already running.
				loadPreviousAlbums();
			}
		});

		recyclerView = (RecyclerView) findViewById(R.id.activityEvent_recyclerView_events);
		// Placeholders go into eventList before the adapter is created, so the first layout
		// already shows them.
		loadDummyLoadingData();

		eventAdapter = new EventAdapter(this, eventList);
		eventAdapter.setLoadMoreListener(new OnLoadMoreListener()
		{
			@Override
			public void onLoadMore()
			{
				// Posting defers loadNextAlbums out of the adapter's callback, because
				// loadNextAlbums inserts a row and notifies, which RecyclerView rejects while it
				// is scrolling or computing a layout.
				recyclerView.post(new Runnable()
				{
					@Override
					public void run()
					{
						loadNextAlbums();
					}
				});
			}
		});
		recyclerView.setAdapter(eventAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

		linearLayoutUploadCard = (LinearLayout) findViewById(R.id.activityEvent_linearLayout_uploadCard);
		linearLayoutUploadingPhotos = (LinearLayout) findViewById(R.id.activityEvent_linearLayout_uploadPhotos);
		linearLayoutBack = (LinearLayout) findViewById(R.id.activityEvent_linearLayout_back);

		// Leaving this screen means going to CameraActivity and finishing; onBackPressed routes
		// through this listener with performClick.
		linearLayoutBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(EventActivity.this, CameraActivity.class));
				finish();
			}
		});

		// isAlreadyFetching is already true from its initializer, so this first fetch is the only
		// one until it answers.
		fetchAlbums(false);
	}

	/**
	 * Moves file names the session still lists as uploading into the database's failed images once
	 * the upload service is no longer running. It runs off the UI thread because it waits on that
	 * static flag.
	 */
	private void updateSessionFailedImages()
	{
		Needle.onBackgroundThread().execute(new Runnable()
		{
			@Override
			public void run()
			{
				Log.e(TAG, "isBackgorundrunning : " + BackgroundUploadService.isUploadServiceRunning);
				// Wait until the upload service has finished
				while (BackgroundUploadService.isUploadServiceRunning)
				{
				}
				// The wait loop above exits only after
				// BackgroundUploadService.isUploadServiceRunning turns false.
				Log.e(TAG, "failed images in background list : " + BackgroundUploadService.uploadRequestList.size());
				List<UploadImage> failedImagesInSession = sessionManager.getUploadingFileNames();
				Log.e(TAG, "failed images in session : " + failedImagesInSession.size());
				if (failedImagesInSession.size() > 0)
				{
					for (UploadImage failedImage : failedImagesInSession)
					{
						Log.e(TAG, "adding file to db removing form session : " + failedImage.getFileName());
						dbHelper.addFailedImage(failedImage.getFileName(), failedImage.getAlbumId(), failedImage.getPrivacyType(),
								failedImage.getPictureTakenTime(), failedImage.getRestrictedUsersId(), false);
						// Each name leaves the session once it is in the database, because
						// generateUploadingCard lists session names and stored failures separately
						// and would otherwise show the photo twice.
						sessionManager.removeUploadingFileName(failedImage.getFileName());
					}
					// Card views may only be touched on the UI thread, so the rebuild is handed
					// back there.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							generateUploadingCard();
						}
					});
				}
			}
		});
	}

	/**
	 * Adds two placeholder events, each holding the same dummy Media five times. processAlbumList
	 * and refreshAnAlbum clear them on the first successful answer, and processEmptyReturn clears
	 * them on a 404 while leaving listHasDummyData set.
	 */
	private void loadDummyLoadingData()
	{
		listHasDummyData = true;
		Media dummy = new Media(-2);
		ArrayList<Media> dummies = new ArrayList<>();
		for (int i = 0; i < 5; i++)
		{
			dummies.add(dummy);
		}
		Event dummyEvent;
		for (int i = 0; i < 2; i++)
		{
			dummyEvent = new Event(EventAdapter.ALBUM_ID_DUMMY_VIEW, new MediaList(dummies, "", "", 0, 0));
			eventList.add(dummyEvent);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The card is rebuilt when anything is pending or it is already visible, so its children
		// match the current session and database state after returning from another screen.
		if (sessionManager.getUploadingFileNames().size() > 0 || dbHelper.getAllFailedImages().size() > 0
				|| linearLayoutUploadCard.getVisibility() == View.VISIBLE)
		{
			generateUploadingCard();
		}

		//Setting Broadcast receiver for network connection.
		IntentFilter networkIntentFilter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		if (networkChangeReceiver == null)
		{
			networkChangeReceiver = new NetworkChangeReceiver()
			{
				@Override
				public void onConnectionEstablished()
				{
					Log.e(TAG, "got network back");
					// A regained connection retries the album fetch only while the placeholders
					// are still shown, that is, before any 200 album answer has arrived.
					if (listHasDummyData)
					{
						fetchAlbums(false);
					}
				}
			};
		}
		// Paired with unregisterReceiver in onPause; the receiver object is the same instance each
		// time.
		registerReceiver(networkChangeReceiver, networkIntentFilter);
		Utils.hideKeyboardIfPossible(this);

		// Another screen renamed an album. Only that album's row is found by id, renamed and
		// rebound; the loop stops at the first match.
		if (Globals.albumNameUpdated)
		{
			Globals.albumNameUpdated = false;
			int i = 0;
			for (Event album : eventList)
			{
				if (album.getId() == Globals.updatedAlbumId)
				{
					album.setName(Globals.updatedAlbumName);
					eventAdapter.notifyItemChanged(i);
					break;
				}
				else
				{
					i++;
				}
			}
		}
		// The posted PhotoEvent reaches onMessageEvent, which calls refreshAnAlbum. This works
		// because onStart registers the subscriber before onResume runs. The id is posted only
		// when it differs from -5 and is set back to -5, so the same refresh is not posted twice.
		if (Globals.needToRefreshEvents)
		{
			Globals.needToRefreshEvents = false;
			if (Globals.needToRefreshEventsAlbumId != -5)
			{
				EventBus.getDefault().post(new PhotoEvent(PhotoEvent.ACTION_PHOTO_COUNT, Globals.needToRefreshEventsAlbumId));
				Globals.needToRefreshEventsAlbumId = -5;
			}
		}

		// Both delete flags are cleared together, and the album is refreshed only if it is in the
		// list.
		if (Globals.isImageDeletedForEventActivity)
		{
			Globals.isImageDeletedForEventActivity = false;
			Globals.isImageDeletedForAlbumActivity = false;

			int position = -1;
			for (Event event : eventList)
			{
				if (event.getId() == Globals.recentAlbumActivityAlbumId)
				{
					position = eventList.indexOf(event);
					break;
				}
			}
			if (position != -1)
			{
				refreshAnAlbum(Globals.recentAlbumActivityAlbumId);
			}
		}


		// A full reset: the list empties, both cursors go back to empty so processAlbumList treats
		// the answer as a first fetch, paging is re-enabled and the first page is requested.
		// loadNextAlbums returns without fetching if another fetch is still running.
		if (Globals.isBlockActivityDoneOnAnyoneForEvents || Globals.needToResetEvents)
		{
			Globals.isBlockActivityDoneOnAnyoneForEvents = false;
			Globals.isBlockActivityDoneOnAnyoneForAlbum = false;
			Globals.isBlockActivityDoneOnAnyoneForGlobalListView = false;
			Globals.needToResetEvents = false;
			eventList.clear();
			eventAdapter.notifyDataChanged();
			nextCursor = "";
			prevCursor = "";
			eventAdapter.setHasMore(true);
			loadNextAlbums();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (networkChangeReceiver != null)
		{
			// Unregisters the receiver registered in onResume.
			unregisterReceiver(networkChangeReceiver);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Subscriber methods receive only events posted between this registration and the
		// unregistration in onStop.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_up_animation, R.anim.slide_down_animation);
		// Runs the back listener, which opens CameraActivity and finishes this screen.
		linearLayoutBack.performClick();
	}

	/**
	 * Rebuilds the upload card from scratch. Child 0 is always the static upload icon, followed by
	 * in-session uploads and then stored failed images. Both maps and the failure count are cleared
	 * so they match the new children; the failure events posted below count the stored failures again.
	 */
	private synchronized void generateUploadingCard()
	{
		// Made visible first so the failure events posted below find the card visible and
		// onMessageEvent does not start a nested rebuild.
		if (linearLayoutUploadCard.getVisibility() != View.VISIBLE)
		{
			linearLayoutUploadCard.setVisibility(View.VISIBLE);
		}
		uploadProgressMap.clear();
		uploadViewMap.clear();
		uploadFailedCount = 0;
		linearLayoutUploadingPhotos.removeAllViews();
		ArrayList<UploadImage> fileNames = sessionManager.getUploadingFileNames();

		// Margin and icon size come from dimension resources, so the card scales with the device.
		int margin = (int) getResources().getDimension(R.dimen._5sdp);
		int size = (int) getResources().getDimension(R.dimen._50sdp);

		LinearLayout.LayoutParams parentParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(size, size);

		parentParam.setMargins(margin, margin, margin, margin);

		FrameLayout parent = new FrameLayout(getApplicationContext());
		parent.setLayoutParams(parentParam);

		ImageView clickImage = new ImageView(getApplicationContext());
		clickImage.setLayoutParams(imageParam);

		Glide.with(this).load(R.drawable.icon_upload_rounded)
				.crossFade()
				.bitmapTransform(new CircleTransformer(getApplicationContext()))
				.into(clickImage);

		// Tapping the static icon opens a dialog. Its text depends on whether the upload service
		// is running; if it is not, it depends on whether the database still holds failed images.
		parent.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final Dialog uploadProgress = new Dialog(EventActivity.this);
				uploadProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
				uploadProgress.setCancelable(true);
				uploadProgress.setContentView(R.layout.layout_alert_upload_progress);

				String header, body;

				if (BackgroundUploadService.isUploadServiceRunning)
				{
					header = "Please wait...";
					body = "Your photos are being uploaded.";
				}
				else
				{
					if (dbHelper.getAllFailedImages().size() > 0)
					{
						header = "Upload Failed";
						body = "One or more photos failed to upload. Tap on photo(s) to retry or delete them.";
					}
					else
					{
						header = "Uploaded";
						body = "Your photo(s) are successfully uploaded";
					}

				}
				((TextView) uploadProgress.findViewById(R.id.layoutAlertUploadProgress_textView_header)).setText(header);
				((TextView) uploadProgress.findViewById(R.id.layoutAlertUploadProgress_textView_body)).setText(body);

				uploadProgress.findViewById(R.id.layoutAlertUploadProgress_linearLayout_yes).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						uploadProgress.dismiss();
					}
				});

				// show() throws BadTokenException when the activity's window is gone; it is caught
				// so a late tap does not crash.
				try
				{
					uploadProgress.show();
				}
				catch (WindowManager.BadTokenException e)
				{
					e.printStackTrace();
				}
			}
		});
		parent.addView(clickImage);

		linearLayoutUploadingPhotos.addView(parent);
		// Kept so status 1 events can shake the icon.
		uploadingStaticImage = parent;

		for (UploadImage fileName : fileNames)
		{
			// Appended in session order after the static icon, at child index 1 onward.
			addUploadToUploadingCard(fileName.getFileName(), false);
		}

		List<FailedImage> failedImages = dbHelper.getAllFailedImages();
		Log.e(TAG, "Making cards for : " + fileNames.size() + "+" + failedImages.size());


		for (FailedImage failedImage : failedImages)
		{
			// Each stored failure gets a view and a posted event whose status is 3. With MAIN
			// delivery from the main thread, onMessageEvent runs at once, shows the error icon and
			// increments uploadFailedCount, which was reset above.
			addUploadToUploadingCard(failedImage.getSrc(), false);

			int viewerPref = failedImage.getPrivacyType();

			PhotoUploadEvent uploadEvent = new PhotoUploadEvent(failedImage.getSrc(), failedImage.getTimeTaken(), failedImage.getAlbumId(),
					viewerPref, failedImage.getRestrictedUserIds(), 0, 3);
			EventBus.getDefault().post(uploadEvent);
			Log.e(TAG, "added image from failed image and posted event");
		}

		// One child means only the static icon, so there is nothing to show and the card hides.
		if (linearLayoutUploadingPhotos.getChildCount() == 1)
		{
			linearLayoutUploadCard.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates one progress item for a photo, loads the photo from the app's external files
	 * directory, and records the frame and ring under the file name. With addFirst the frame goes
	 * to index 1, right after the static icon: children [icon, a, b] plus c become [icon, c, a,
	 * b].
	 */
	private void addUploadToUploadingCard(final String fileName, boolean addFirst)
	{
		Log.e(TAG, "addInFront=" + addFirst);
		View uploadProgressView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_uploading_items, linearLayoutUploadCard, false);

		FrameLayout parent = (FrameLayout) uploadProgressView.findViewById(R.id.layoutUploadingCard_frameLayout_parent);
		CircleProgress progress = (CircleProgress) uploadProgressView.findViewById(R.id.layoutUploadingCard_circleProgress);

		ImageView uploadPhoto = (ImageView) uploadProgressView.findViewById(R.id.layoutUploadingCard_imageView_photo);

		uploadProgressMap.put(fileName, progress);
		Glide.with(this).load(new File(getExternalFilesDir(Utils.DEFAULT_DEVICE_IMAGE_PATH_NAME).getAbsolutePath() + "/" + fileName))
				.crossFade()
				.bitmapTransform(new CircleTransformer(getApplicationContext()))
				.into(uploadPhoto);

		if (addFirst)
		{
			linearLayoutUploadingPhotos.addView(parent, 1);
		}
		else
		{
			linearLayoutUploadingPhotos.addView(parent);
		}
		uploadViewMap.put(fileName, parent);
	}

	/**
	 * Fetches albums newer than prevCursor for pull-to-refresh. If a fetch is running, the spinner
	 * is stopped and the request dropped, so only one fetch is in flight.
	 */
	private void loadPreviousAlbums()
	{
		Log.e(TAG, "Load More Called UP Scroll");
		if (isAlreadyFetching)
		{
			if (swipeRefreshLayout.isRefreshing())
			{
				swipeRefreshLayout.setRefreshing(false);
			}
			return;
		}
		isAlreadyFetching = true;

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				fetchAlbums(false);
			}
		});
	}

	/**
	 * Same guard as loadPreviousAlbums. A loading row is appended and shown before the request,
	 * and fetchAlbums removes it when the request answers or fails.
	 */
	private void loadNextAlbums()
	{
		if (isAlreadyFetching)
		{
			return;
		}
		isAlreadyFetching = true;
		Log.e(TAG, "Load More Called down Scroll");
		eventList.add(new Event(EventAdapter.ALBUM_ID_LOAD_VIEW));
		eventAdapter.notifyItemInserted(eventList.size() - 1);

		fetchAlbums(true);
	}

	private void fetchAlbums(final boolean isNext)
	{

		// Only one cursor is sent at a time: a "next" fetch sends an empty previous cursor and
		// nextCursor, and a refresh sends prevCursor and an empty next cursor. With both cursors
		// still empty, the server receives no cursor at all.
		Call<EventList> getAlbumList = apiInterface.getEvents(sessionManager.getAuthToken(), isNext ? "" : prevCursor, isNext ? nextCursor : "", Utils.MAXIMUM_ALBUM_LOAD_COUNT);
		getAlbumList.enqueue(new Callback<EventList>()
		{
			@Override
			public void onResponse(@NonNull Call<EventList> call, @NonNull Response<EventList> response)
			{
				Log.e(TAG, "response code : " + response.code());
				// This drops the Event(-1) loading row that loadNextAlbums appended before
				// starting a "next" fetch. It is posted ahead of the runnables below, so the list
				// only changes on the UI thread, never while the RecyclerView lays it out.
				if (eventList.size() > 0 && isNext)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							eventList.remove(eventList.size() - 1);
						}
					});
				}

				// 401 ends the session; 200 merges the albums; 404 means nothing more to show; any
				// other code shows a server error.
				if (response.code() == 401)
				{
					Utils.logout(sessionManager);
				}
				else if (response.code() == 200)
				{
					EventList receivedEventList = response.body();
					processAlbumList(receivedEventList, isNext);
				}
				else if (response.code() == 404)
				{
					processEmptyReturn(isNext);
				}
				else
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							InformationUtils.showInformation(EventActivity.this, Globals.serverClosedOrNotResponding, InformationUtils.DANGER);
						}
					});
				}

				// The error body holds the HTTP connection, so it is closed here.
				if (response.errorBody() != null)
				{
					response.errorBody().close();
				}
				// Cleared only after processing has been handed off, so paging and refresh accept
				// a new fetch once this one is answered, whatever the code.
				isAlreadyFetching = false;

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (!isNext && swipeRefreshLayout.isRefreshing())
						{
							swipeRefreshLayout.setRefreshing(false);
						}
					}
				});
			}

			@Override
			public void onFailure(@NonNull Call<EventList> call, @NonNull Throwable t)
			{
				Log.e(TAG, "Album get call failed");
				// The guard is released even on failure, so a later scroll or pull can try again.
				isAlreadyFetching = false;
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// As after a response, the Event(-1) loading row of a "next" fetch goes and
						// the refresh spinner of a "previous" fetch stops.
						if (isNext && eventList.size() > 0)
						{
							eventList.remove(eventList.size() - 1);
							eventAdapter.notifyItemRemoved(eventList.size());
						}
						if (!isNext && swipeRefreshLayout.isRefreshing())
						{
							swipeRefreshLayout.setRefreshing(false);
						}
						InformationUtils.showInformation(EventActivity.this, Globals.noInternetConnection, InformationUtils.DANGER);
					}
				});
			}
		});
	}

	/**
	 * Handles a 404 answer. After a "next" fetch it turns paging off. While placeholders are
	 * shown, it replaces them with one status row chosen from the session's live event id and the
	 * upload card state.
	 */
	private void processEmptyReturn(final boolean isNext)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (isNext)
				{
					eventAdapter.setHasMore(false);
				}
				if (listHasDummyData)
				{
					eventList.clear();
					// A live id equal to NOT_AVAILABLE or "-1" picks the row for no live event;
					// any other value picks one of the live rows below.
					if (sessionManager.getLiveEventId().equalsIgnoreCase(SessionManager.NOT_AVAILABLE)
							|| sessionManager.getLiveEventId().equalsIgnoreCase("-1"))
					{
						eventList.add(new Event(EventAdapter.ALBUM_ID_NO_EVENT_NO_LIVE_VIEW));
					}
					else
					{
						// With the card showing, the uploading row replaces it. A failed-upload
						// variant is used when stored failures exist, and tapping it opens the
						// bulk retry/delete dialog.
						if (linearLayoutUploadCard.getVisibility() == View.VISIBLE)
						{

							if (dbHelper.getAllFailedImages().size() <= 0)
							{
								eventList.add(new Event(EventAdapter.ALBUM_ID_NO_EVENT_IS_LIVE_VIEW_UPLOADING));
							}
							else
							{
								eventList.add(new Event(EventAdapter.ALBUM_ID_NO_EVENT_IS_LIVE_VIEW_UPLOADING_FAILED));
								eventAdapter.setFailedAlertOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												showFirstFailedForMultipleImage();
											}
										});

									}
								});
							}

							// The card hides and isForceUploadingClosed keeps upload events from
							// rebuilding it; a status 2 event clears the flag and brings the card
							// back.
							isForceUploadingClosed = true;
							linearLayoutUploadCard.setVisibility(View.GONE);
						}
						else
						{
							eventList.add(new Event(EventAdapter.ALBUM_ID_NO_EVENT_IS_LIVE_VIEW));
						}
					}
				}
				eventAdapter.notifyDataChanged();
				// After a refresh the list scrolls to the top, where new albums arrive.
				if (!isNext)
					recyclerView.smoothScrollToPosition(0);
			}
		});
	}

	/**
	 * Merges a 200 page into eventList on the UI thread. The first real page replaces the
	 * placeholders; afterwards the direction decides where albums go and which cursor is updated.
	 * Duplicates are skipped through Event.equals.
	 */
	private void processAlbumList(final EventList receivedAlbumList, final boolean isNext)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (listHasDummyData)
				{
					eventList.clear();
					listHasDummyData = false;
					eventAdapter.setHasMore(true);
					eventAdapter.notifyDataSetChanged();
				}

				// Both cursors empty means first fetch, or the state after a reset, so both
				// cursors are taken from this page.
				if (nextCursor.equalsIgnoreCase("") && prevCursor.equalsIgnoreCase(""))
				{
					//First time fetch.
					nextCursor = receivedAlbumList.getNextCursor();
					prevCursor = receivedAlbumList.getPrevCursor();

					for (Event event : receivedAlbumList.getEventList())
					{
						if (!eventList.contains(event))
							eventList.add(event);
					}
				}
				else
				{
					if (isNext)
					{
						//When scrolling down
						nextCursor = receivedAlbumList.getNextCursor();

						for (Event event : receivedAlbumList.getEventList())
						{
							if (!eventList.contains(event))
							{
								eventList.add(event);
								final int insertedPosition = eventList.size() - 1;
								EventActivity.this.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										eventAdapter.notifyItemInserted(insertedPosition);
									}
								});
							}
						}
					}
					else
					{
						//When scrolling up.
						prevCursor = receivedAlbumList.getPrevCursor();
						// The page is reversed because each album is inserted at index 0. Received
						// [A, B, C] becomes [C, B, A]; inserting C, then B, then A at the top
						// leaves [A, B, C, older...], the server's order.
						Collections.reverse(receivedAlbumList.getEventList());
						for (Event event : receivedAlbumList.getEventList())
						{
							if (!eventList.contains(event))
							{
								eventList.add(0, event);
								eventAdapter.notifyItemInserted(0);
							}
						}
					}
				}
				// Only the top row is checked. Its live flag is cleared when the time check in
				// Utils fails or its id differs from the session's live event id.
				if (eventList.size() > 0)
				{
					Event event = eventList.get(0);
					if (!Utils.isWithinSafeLiveTime(sessionManager) && event.isLive())
					{
						event.setLive(false);
					}

					try
					{
						if (event.isLive() &&
								event.getId() != Long.parseLong(sessionManager.getLiveEventId()))
						{
							event.setLive(false);
						}
					}
					catch (NumberFormatException e)
					{
						// A live event id that is not numeric leaves the flag as it was.
						e.printStackTrace();
					}

				}
				eventAdapter.notifyDataChanged();
			}
		});
	}

	/**
	 * Re-fetches one album and merges it into the list. Whether it is listed is looked up before the
	 * request; the response finds its row again by id, since rows may be added at the top meanwhile.
	 */
	private synchronized void refreshAnAlbum(final long albumId)
	{

		// The row position is looked up before the request; the 404 branch uses it to tell whether
		// the album was listed.
		int position = -1;
		for (int i = 0; i < eventList.size(); i++)
		{
			if (eventList.get(i).getId() == albumId)
			{
				position = i;
				break;
			}

		}

		Call<Event> getAnEvent = apiInterface.getAnEvent(sessionManager.getAuthToken(), albumId);

		Log.e(TAG, "finalPosition : " + position);
		final int finalPosition = position;

		getAnEvent.enqueue(new Callback<Event>()
		{
			@Override
			public void onResponse(@NonNull Call<Event> call, @NonNull Response<Event> response)
			{
				Log.e(TAG, "response : " + response.code());
				if (response.code() == 200)
				{
					// A successful single-album answer also replaces the placeholders, since it is
					// real data.
					if (listHasDummyData)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								eventList.clear();
								listHasDummyData = false;
								eventAdapter.setHasMore(true);
								eventAdapter.notifyDataSetChanged();
							}
						});
					}

					final Event updatedEvent = response.body();
					// The same two live checks as for the top row in processAlbumList.
					if (!Utils.isWithinSafeLiveTime(sessionManager) && updatedEvent.isLive())
					{
						updatedEvent.setLive(false);
					}

					try
					{
						if (updatedEvent.isLive() &&
								updatedEvent.getId() != Long.parseLong(sessionManager.getLiveEventId()))
						{
							updatedEvent.setLive(false);
						}
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}

					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// The row is found by equality at response time. An unlisted album
							// goes on top and prevCursor is rebuilt from its last participation
							// time and id, joined by "-"; a listed one is replaced in place.
							int position = eventList.indexOf(updatedEvent);
							if (position == -1)
							{
								if (!eventList.contains(updatedEvent))
									eventList.add(0, updatedEvent);

								try
								{
									prevCursor = updatedEvent.getLastParticipationTime() + "-" + updatedEvent.getId();
								}
								catch (NullPointerException e)
								{
									e.printStackTrace();
								}

							}
							else
							{
								eventList.remove(position);
								eventList.add(position, updatedEvent);
							}
							eventAdapter.notifyDataSetChanged();

							// Five seconds after the merge, the invite alert may appear; the
							// Handler is created on the UI thread, so the check runs there.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									showPhotoUploadAlertIfNecessary();
								}
							}, 5000);
						}
					});


				}
				else
				{
					// A 404 for a listed album removes it. If it was the top row, prevCursor is
					// rebuilt from the second row; with only one row, get(1) throws and both
					// cursors are cleared so the next fetch counts as a first one.
					if (response.code() == 404 && finalPosition != -1)
					{
						if (eventList.indexOf(new Event(albumId)) == 0)
						{
							try
							{
								prevCursor = eventList.get(1).getLastParticipationTime() + "-" + eventList.get(1).getId();
							}
							catch (IndexOutOfBoundsException e)
							{
								Log.e(TAG, "There is only 1 album.Need to clear cursors.Expected.");
								if (eventList.size() >= 0)
								{
									prevCursor = "";
									nextCursor = "";
								}
							}

						}
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								eventList.remove(new Event(albumId));
								eventAdapter.notifyDataSetChanged();

								// An emptied list gets one status row: the live one when the time
								// check passes, otherwise the one for no live event.
								if (eventList.isEmpty())
								{
									eventList.add(Utils.isWithinSafeLiveTime(sessionManager) ? new Event(EventAdapter.ALBUM_ID_NO_EVENT_IS_LIVE_VIEW) : new Event(EventAdapter.ALBUM_ID_NO_EVENT_NO_LIVE_VIEW));
									eventAdapter.notifyDataChanged();
								}
							}
						});
					}
				}

				if (response.errorBody() != null)
				{
					response.errorBody().close();
				}
			}

			@Override
			public void onFailure(@NonNull Call<Event> call, @NonNull Throwable t)
			{
				// A failed request leaves the list and cursors unchanged.
				Log.e(TAG, "OnError in Refresh album");
			}
		});
	}

	/**
	 * Shows the invite dialog at most once per session flag. With more than one row the flag is
	 * consumed without showing anything, so the dialog can appear only while a single album is
	 * listed.
	 */
	private void showPhotoUploadAlertIfNecessary()
	{
		if (!sessionManager.shouldShowEventAlertForInvite())
		{
			return;
		}
		if (eventList.size() > 1)
		{
			sessionManager.setShowEventAlertForInviteShown();
			return;
		}

		Log.e(TAG, "Photo upload alert showing");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final Dialog alertDialog = new Dialog(EventActivity.this);
				alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				alertDialog.setCancelable(true);
				alertDialog.setContentView(R.layout.layout_alert_event_invite_after_photo_upload);

				alertDialog.findViewById(R.id.layoutAlertEventInvite_linearLayout_yes).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						alertDialog.dismiss();
						startActivity(new Intent(EventActivity.this, InviteFriendActivity.class));
					}
				});

				alertDialog.findViewById(R.id.layoutAlertEventInvite_linearLayout_no).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						alertDialog.dismiss();
					}
				});

				try
				{
					alertDialog.show();
				}
				catch (WindowManager.BadTokenException e)
				{
					e.printStackTrace();
				}

				// The flag is marked shown whether or not show() succeeded.
				sessionManager.setShowEventAlertForInviteShown();
			}
		});
	}

	/**
	 * Delivered on the main thread. The unseen count is reset for every PhotoEvent, but only
	 * ACTION_PHOTO_COUNT triggers an album refresh.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(PhotoEvent event)
	{
		Log.e(TAG, "Photo count event triggered");
		sessionManager.resetUnseenCount(false);
		if (event.getAction().equalsIgnoreCase(PhotoEvent.ACTION_PHOTO_COUNT))
		{
			refreshAnAlbum(event.getAlbumId());
		}
	}

	/**
	 * Updates the card from one PhotoUploadEvent. Status 0 adds the photo after the static icon, 1
	 * and 2 move its progress ring, 2 also fades the photo out and refreshes its album, and 3
	 * marks it failed.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(final PhotoUploadEvent event)
	{
		Log.e(TAG, "Photo upload count event triggered percent : " + event.getStatus());

		// A hidden card is rebuilt first so the file's view and ring exist, unless
		// processEmptyReturn hid it on purpose.
		if (linearLayoutUploadCard.getVisibility() != View.VISIBLE && !isForceUploadingClosed)
		{
			generateUploadingCard();
		}

		if (event.getStatus() == 0)
		{
			Log.e(TAG, "Called for queued");
			// The map check keeps a repeated status 0 event from adding a second view for the same
			// file.
			if (!uploadViewMap.containsKey(event.getFileName()))
			{
				Log.e(TAG, "Not found in queue so adding a new one");
				addUploadToUploadingCard(event.getFileName(), true);
			}
		}
		else if (event.getStatus() == 1 || event.getStatus() == 2)
		{
			try
			{
				CircleProgress uploadProgress = uploadProgressMap.get(event.getFileName());
				// Animates from the ring's current value to the new one, over 15 ms per percent of
				// the target. For example, a target of 40 takes 600 ms.
				ObjectAnimator animation = ObjectAnimator.ofInt(uploadProgress, "progress",
						uploadProgress.getProgress(), event.getProgress());
				animation.setDuration(event.getProgress() * 15);
				animation.setInterpolator(new DecelerateInterpolator());
				animation.start();

				if (event.getStatus() == 1 && uploadingStaticImage != null)
				{

					uploadingStaticImage.startAnimation(uploadAnimation);
				}

				uploadProgressMap.get(event.getFileName()).setProgress(event.getProgress());

				if (event.getStatus() == 2)
				{

					// Status 2 fades the photo out over one second. Only when the fade ends is the
					// file removed from session, database and card, and its album refreshed; the
					// album id arrives as a string and is parsed.
					Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);

					fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
					fadeOutAnimation.setDuration(1000);
					fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							removeUploadingFile(event, false);
							refreshAnAlbum(Long.parseLong(event.getAlbumId()));
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}
					});

					uploadViewMap.get(event.getFileName()).startAnimation(fadeOutAnimation);

					// A finished upload reopens a card that processEmptyReturn hid, rebuilding it
					// from current state.
					if (isForceUploadingClosed)
					{
						isForceUploadingClosed = false;
						generateUploadingCard();
					}
				}
			}
			catch (NullPointerException e)
			{
				// A file name with no entry in the maps makes the lookups return null; the
				// NullPointerException is caught and only logged.
				Log.e(TAG, "EXPECTED");
			}
		}
		else if (event.getStatus() == 3)
		{
			// This counts the failures on the card since it was last rebuilt. It is compared below
			// with the number of photos uploaded in the first session.
			uploadFailedCount++;
			// The ring is filled and the error icon shown; tapping the photo opens a retry/delete
			// dialog for this file only.
			uploadProgressMap.get(event.getFileName()).setProgress(100);
			View parent = uploadViewMap.get(event.getFileName());
			parent.findViewById(R.id.layoutUploadingCard_imageView_error).setVisibility(View.VISIBLE);
			parent.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final Dialog handleFailedAlertDialog = new Dialog(EventActivity.this,
							android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
					handleFailedAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					handleFailedAlertDialog.setContentView(R.layout.layout_alert_upload_failed);

					ImageView imageViewPhoto = (ImageView) handleFailedAlertDialog.findViewById(R.id.layoutAlertUploadFailed_imageView_photo);
					LinearLayout linearLayoutRetry = (LinearLayout) handleFailedAlertDialog.findViewById(R.id.layoutAlertUploadFailed_linearLayout_retry);
					LinearLayout linearLayoutDelete = (LinearLayout) handleFailedAlertDialog.findViewById(R.id.layoutAlertUploadFailed_linearLayout_delete);

					Glide.with(EventActivity.this).load(new File(getExternalFilesDir(Utils.DEFAULT_DEVICE_IMAGE_PATH_NAME).getAbsolutePath() +
							"/" + event.getFileName()))
							.crossFade()
							.bitmapTransform(new CircleTransformer(getApplicationContext()))
							.into(imageViewPhoto);

					linearLayoutRetry.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Log.e(TAG, "RETRY");
							// Retry keeps the card visible (holdUploadCard true) because the
							// restarted upload posts new events for the same file; the restricted
							// user ids go into the intent as a long array.
							removeUploadingFile(event, true);
							Intent retry = new Intent(getApplicationContext(), BackgroundUploadService.class);

							long pictureTakenTime = event.getPictureTakenTime();
							String fileName = event.getFileName();
							String albumId = event.getAlbumId();
							int viewerPref = event.getPrivacyType();
							List<Long> restrictedUserList = event.getRestrictedUsersList();
							retry.putExtra(BackgroundUploadService.TAG_PICTURE_TAKEN_TIME, pictureTakenTime);
							retry.putExtra(BackgroundUploadService.TAG_FILE_NAME, fileName);
							retry.putExtra(BackgroundUploadService.TAG_ALBUM_ID, albumId);
							retry.putExtra(BackgroundUploadService.TAG_VIEWER_PREF, viewerPref);
							retry.putExtra(BackgroundUploadService.TAG_RESTRICTED_USER_LIST, ArrayUtils.toPrimitive(restrictedUserList.toArray(new Long[0])));
							startService(retry);

							handleFailedAlertDialog.dismiss();
						}
					});

					linearLayoutDelete.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Log.e(TAG, "DELETE");
							// Delete drops the file everywhere; the card hides if only the static
							// icon remains.
							removeUploadingFile(event, false);

							handleFailedAlertDialog.dismiss();
						}
					});

					handleFailedAlertDialog.show();

				}
			});

			Log.e(TAG, "uploadFailedCount = " + uploadFailedCount);
			Log.e(TAG, "sessionManager.getFirstSessionPhotoUploadCount() = " + sessionManager.getFirstSessionPhotoUploadCount());
			Log.e(TAG, "sessionManager.shouldShowEventAlertForInvite() = " + sessionManager.shouldShowEventAlertForInvite());
			// When every first-session photo has failed and the invite alert is still pending, the
			// list becomes one failed-upload row. For example, two first-session photos that both
			// fail bring the count to 2, matching the session count of 2, and tapping the row
			// opens the bulk dialog, because the count is not 1.
			if (uploadFailedCount == sessionManager.getFirstSessionPhotoUploadCount() && sessionManager.shouldShowEventAlertForInvite())
			{
				eventList.clear();
				eventList.add(new Event(EventAdapter.ALBUM_ID_NO_EVENT_IS_LIVE_VIEW_UPLOADING_FAILED));
				eventAdapter.notifyDataChanged();

				eventAdapter.setFailedAlertOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (uploadFailedCount == 1)
						{
							final Dialog handleFailedAlertDialog = new Dialog(EventActivity.this,
									android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
							handleFailedAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							handleFailedAlertDialog.setContentView(R.layout.layout_alert_upload_failed);

							ImageView imageViewPhoto = (ImageView) handleFailedAlertDialog.findViewById(R.id.layoutAlertUploadFailed_imageView_photo);
							LinearLayout linearLayoutRetry = (LinearLayout) handleFailedAlertDialog.findViewById(R.id.layoutAlertUploadFailed_linearLayout_retry);
							LinearLayout linearLayoutDelete = (LinearLayout) handleFailedAlertDialog.findViewById(R.id.layoutAlertUploadFailed_linearLayout_delete);

							Glide.with(EventActivity.this).load(new File(getExternalFilesDir(Utils.DEFAULT_DEVICE_IMAGE_PATH_NAME).getAbsolutePath() +
									"/" + event.getFileName()))
									.crossFade()
									.bitmapTransform(new CircleTransformer(getApplicationContext()))
									.into(imageViewPhoto);

							linearLayoutRetry.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									Log.e(TAG, "RETRY");
									// Counters reset before the retry, so the restarted upload
									// starts a fresh comparison.
									uploadFailedCount = 0;
									sessionManager.resetFirstSessionPhotoUploadCount();
									removeUploadingFile(event, true);
									Intent retry = new Intent(getApplicationContext(), BackgroundUploadService.class);

									long pictureTakenTime = event.getPictureTakenTime();
									String fileName = event.getFileName();
									String albumId = event.getAlbumId();
									int viewerPref = event.getPrivacyType();
									List<Long> restrictedUserList = event.getRestrictedUsersList();
									retry.putExtra(BackgroundUploadService.TAG_PICTURE_TAKEN_TIME, pictureTakenTime);
									retry.putExtra(BackgroundUploadService.TAG_FILE_NAME, fileName);
									retry.putExtra(BackgroundUploadService.TAG_ALBUM_ID, albumId);
									retry.putExtra(BackgroundUploadService.TAG_VIEWER_PREF, viewerPref);
									retry.putExtra(BackgroundUploadService.TAG_RESTRICTED_USER_LIST, ArrayUtils.toPrimitive(restrictedUserList.toArray(new Long[0])));
									startService(retry);

									eventList.clear();
									eventList.add(new Event(EventAdapter.ALBUM_ID_NO_EVENT_IS_LIVE_VIEW_UPLOADING));
									eventAdapter.notifyDataChanged();

									handleFailedAlertDialog.dismiss();
								}
							});

							linearLayoutDelete.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									Log.e(TAG, "DELETE");
									removeUploadingFile(event, false);
									uploadFailedCount = 0;
									// Delete here also clears every session name and stored
									// failure, not just this file.
									sessionManager.resetUploadingFileName();
									dbHelper.deleteAllFailedImage();
									eventList.clear();
									eventList.add(new Event(EventAdapter.ALBUM_ID_NO_EVENT_IS_LIVE_VIEW));
									eventAdapter.notifyDataChanged();

									handleFailedAlertDialog.dismiss();
								}
							});

							handleFailedAlertDialog.show();
						}
						else
						{
							showFirstFailedForMultipleImage();
						}
					}
				});
			}
		}
	}

	/**
	 * Bulk dialog for several failed photos. Retry restarts every stored failure through
	 * BackgroundUploadService, and delete discards all of them. Both paths empty the card's
	 * children, including the static icon, and show a single status row.
	 */
	private void showFirstFailedForMultipleImage()
	{
		final Dialog handleFailedAlertDialog = new Dialog(EventActivity.this,
				android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
		handleFailedAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		handleFailedAlertDialog.setContentView(R.layout.layout_alert_upload_failed_multiple);

		ImageView imageViewPhoto = (ImageView) handleFailedAlertDialog.findViewById(R.id.layoutAlertUploadFailed_imageView_photo);
		LinearLayout linearLayoutRetry = (LinearLayout) handleFailedAlertDialog.findViewById(R.id.layoutAlertUploadFailed_linearLayout_retry);
		LinearLayout linearLayoutDelete = (LinearLayout) handleFailedAlertDialog.findViewById(R.id.layoutAlertUploadFailed_linearLayout_delete);

		Glide.with(EventActivity.this).load(R.drawable.icon_alert)
				.into(imageViewPhoto);

		linearLayoutRetry.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.e(TAG, "RETRY");
				uploadFailedCount = 0;
				sessionManager.resetFirstSessionPhotoUploadCount();
				linearLayoutUploadingPhotos.removeAllViews();
				// One Intent is reused; its extras are overwritten for each stored failure before
				// its startService call.
				Intent retry = new Intent(getApplicationContext(), BackgroundUploadService.class);
				List<FailedImage> failedImagesList = dbHelper.getAllFailedImages();
				for (FailedImage failedImage : failedImagesList)
				{
					long pictureTakenTime = failedImage.getTimeTaken();
					String fileName = failedImage.getSrc();
					String albumId = failedImage.getAlbumId();
					int viewerPref = failedImage.getPrivacyType();
					List<Long> restrictedUserList = failedImage.getRestrictedUserIds();
					retry.putExtra(BackgroundUploadService.TAG_PICTURE_TAKEN_TIME, pictureTakenTime);
					retry.putExtra(BackgroundUploadService.TAG_FILE_NAME, fileName);
					retry.putExtra(BackgroundUploadService.TAG_ALBUM_ID, albumId);
					retry.putExtra(BackgroundUploadService.TAG_VIEWER_PREF, viewerPref);
					retry.putExtra(BackgroundUploadService.TAG_RESTRICTED_USER_LIST,
							ArrayUtils.toPrimitive(restrictedUserList.toArray(new Long[0])));
					startService(retry);
				}

				eventList.clear();
				eventList.add(new Event(EventAdapter.ALBUM_ID_NO_EVENT_IS_LIVE_VIEW_UPLOADING));
				eventAdapter.notifyDataChanged();

				handleFailedAlertDialog.dismiss();
			}
		});

		linearLayoutDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.e(TAG, "DELETE");
				uploadFailedCount = 0;
				sessionManager.resetFirstSessionPhotoUploadCount();
				linearLayoutUploadingPhotos.removeAllViews();
				sessionManager.resetUploadingFileName();
				dbHelper.deleteAllFailedImage();
				handleFailedAlertDialog.dismiss();
				eventList.clear();
				eventList.add(new Event(EventAdapter.ALBUM_ID_NO_EVENT_IS_LIVE_VIEW));
				eventAdapter.notifyDataChanged();
			}
		});
		handleFailedAlertDialog.show();
	}

	/**
	 * Removes one file from session, database, card and both maps. With holdUploadCard false, the
	 * card hides once only the static icon is left.
	 */
	private void removeUploadingFile(PhotoUploadEvent event, boolean holdUploadCard)
	{
		sessionManager.removeUploadingFileName(event.getFileName());
		dbHelper.deleteFailedImage(event.getFileName());
		linearLayoutUploadingPhotos.removeView(uploadViewMap.get(event.getFileName()));
		uploadProgressMap.remove(event.getFileName());
		uploadViewMap.remove(event.getFileName());
		Log.e(TAG, "View removed from card");
		Log.e(TAG, "linearLayoutUploadingPhotos.getChildCount() : " + linearLayoutUploadingPhotos.getChildCount());
		if (linearLayoutUploadingPhotos.getChildCount() == 1 && !holdUploadCard)
		{
			linearLayoutUploadCard.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.activityEvent_linearLayout_menu)
		{
			// MenuActivity is told which screen opened it through EXTRA_CALLED_FROM.
			Intent menu = new Intent(this, MenuActivity.class);
			menu.putExtra(Utils.EXTRA_CALLED_FROM, EventActivity.class.getSimpleName());
			startActivity(menu);
		}
	}

	/**
	 * When the image screen returns an event id and a media list, the matching media in that
	 * album's page are replaced with the returned objects, matched by equals; ids missing from the
	 * list are only logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Utils.IMAGE_ACTIVITY_RESULT_CODE && data != null)
		{
			long eventID = data.getLongExtra(Utils.EXTRA_EVENT_ID, -1);
			if (eventID != -1)
			{
				ArrayList<Media> mediasList = data.getParcelableArrayListExtra(Utils.EXTRA_MEDIA_LIST);

				int position = -1;
				for (Event event : eventList)
				{
					if (event.getId() == (eventID))
					{
						position = eventList.indexOf(event);
						break;
					}
				}
				if (position != -1)
				{
					// Replacing elements with set does not change the list's size, so iterating
					// over it while doing so is allowed.
					for (Media mediaInList : eventList.get(position)
							.getPaginatedMedia().getMediaList())
					{
						if (mediasList.contains(mediaInList))
						{
							eventList.get(position).getPaginatedMedia()
									.getMediaList()
									.set(eventList.get(position)
													.getPaginatedMedia().getMediaList().indexOf(mediaInList),
											mediasList.get(mediasList
													.indexOf(mediaInList)));
						}
					}
					eventAdapter.notifyDataSetChanged();
				}
				else
				{
					Log.e(TAG, "Could not find event ID from LIST. Skipping on return update");
				}
			}
			else
			{
				Log.e(TAG, "Could not find event ID. Skipping on return update");
			}
		}
	}
}
