/*
 * Renders a list of users (viewers or contributors) as rows with avatar, friend dot, name, number
 * and a restrict/unrestrict toggle, and lets the current user block or unblock them. Tapping a row
 * opens a confirmation dialog, and confirming sends a POST (block) or DELETE (unblock) to a
 * blocklist endpoint chosen by the adapter type. While a request is pending, the User's
 * in-progress flag makes its row show a spinning loader. The network callbacks hop back to the UI
 * thread to flip the blocked flag and adjust the host's viewer count, so the context must be an
 * Activity that is also a GlobalListView. Filtering swaps the list that getCount and getItem read,
 * leaving the full list intact.
 */
package com.solmetor.socialcam.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solmetor.socialcam.GlobalListView;
import com.solmetor.socialcam.R;
import com.solmetor.socialcam.helper.CircleTransformer;
import com.solmetor.socialcam.models.User;
import com.solmetor.socialcam.utils.ApiUtils;
import com.solmetor.socialcam.utils.Globals;
import com.solmetor.socialcam.utils.InformationUtils;
import com.solmetor.socialcam.utils.SessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"SpellCheckingInspection", "FieldCanBeLocal"})
public class ViewerAdapter extends ArrayAdapter<User> implements View.OnClickListener, Filterable {
	private static final String TAG = ViewerAdapter.class.getSimpleName();

	// One span instance is reused for every struck-through name and number rather than allocated
	// per bind.
	private static final StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();
	// The type selects the blocklist endpoint, the JSON id key and the dialog wording; any value
	// other than TYPE_VIEWER is handled as a contributor.
	public static final int TYPE_CONTRIBUTOR = 1;
	public static final int TYPE_VIEWER = 2;
	private SessionManager sessionManager;

	private int type;

	// When false, no row gets a click listener and every status icon is cleared, so the list is
	// read-only.
	private boolean shouldShowBlock;

	// data is the full list, also handed to the superclass, and filteredData is what is displayed;
	// both start as the same reference, and filtering builds new lists without touching data.
	private ArrayList<User> data, filteredData;
	// Pixel sizes resolved once here; the status icon switches between the wide button size and
	// the square loader size on each bind.
	private int regularWidth, regularHeight, loaderSize;

	// Sent as mediaId for viewers or eventId for contributors in every block request.
	private long blockActionId;

	public ViewerAdapter(@NonNull Context context, SessionManager sessionManager, int type, ArrayList<User> data, boolean shouldShowBlock, long blockActionId) {
		super(context, R.layout.layout_live_viewer_item, data);
		this.sessionManager = sessionManager;
		this.type = type;
		this.shouldShowBlock = shouldShowBlock;
		this.data = data;
		this.filteredData = data;
		regularWidth = (int) getContext().getResources().getDimension(R.dimen._65sdp);
		regularHeight = (int) getContext().getResources().getDimension(R.dimen._20sdp);
		loaderSize = (int) getContext().getResources().getDimension(R.dimen._20sdp);
		this.blockActionId = blockActionId;
	}


	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getCount() {
		// Counts come from filteredData, not the superclass list, so filter results decide how
		// many rows appear.
		return filteredData == null ? 0 : filteredData.size();
	}

	@Nullable
	@Override
	public User getItem(int position) {
		return filteredData.get(position);
	}

	@NonNull
	@Override
	public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
		final User user = getItem(position);
		ViewHolder viewHolder;

		// Rows are recycled: a new row is inflated and its views looked up once, then the holder
		// is cached in the tag for later binds.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_live_viewer_item, parent, false);
			viewHolder.linearLayoutParent = (LinearLayout) convertView.findViewById(R.id.liveViewerItem_linearLayout_parent);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.liveViewerItem_imageView);
			viewHolder.linearLayoutFriendDot = (LinearLayout) convertView.findViewById(R.id.liveViewerItem_linearLayout_friendDot);
			viewHolder.textViewName = (TextView) convertView.findViewById(R.id.liveViewerItem_textView_name);
			viewHolder.textViewNumber = (TextView) convertView.findViewById(R.id.liveViewerItem_textView_number);
			viewHolder.imageViewStatus = (ImageView) convertView.findViewById(R.id.liveViewerItem_imageView_toggle);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}


		// A null or empty photo URL falls back to the bundled avatar icon, which is loaded without
		// the circle transform.
		if (user.getProfile().getPhotoUrl() != null && !user.getProfile().getPhotoUrl().isEmpty()) {
			Glide.with(getContext())
				.load(user.getProfile().getPhotoUrl())
				.placeholder(R.drawable.image_light_grey_circular)
				.dontAnimate()
				.centerCrop()
				.bitmapTransform(new CircleTransformer(getContext()))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(viewHolder.imageView);
		} else {
			Glide.with(getContext())
				.load(R.drawable.icon_menu_avatar)
				.dontAnimate()
				.centerCrop()
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(viewHolder.imageView);
		}


		if (user.isFriend()) {
			viewHolder.linearLayoutFriendDot.setVisibility(View.VISIBLE);
		} else {
			viewHolder.linearLayoutFriendDot.setVisibility(View.GONE);
		}

		String name = user.getProfile().getDisplayName(sessionManager.getPhoneNumber());
		// Both branches reset text, colour and alpha because a recycled row still carries the
		// previous user's styling; the plain setText in the else branch also drops any old
		// strikethrough.
		if (user.isBlocked()) {
			// SPANNABLE makes getText() return a Spannable, which the cast on the next line needs.
			viewHolder.textViewName.setText(name, TextView.BufferType.SPANNABLE);
			((Spannable) viewHolder.textViewName.getText()).setSpan(STRIKE_THROUGH_SPAN, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.textViewName.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBE));

			viewHolder.textViewNumber.setText(user.getProfile().getDisplayPhoneNumber(), TextView.BufferType.SPANNABLE);
			((Spannable) viewHolder.textViewNumber.getText()).setSpan(STRIKE_THROUGH_SPAN, 0, user.getProfile().getDisplayPhoneNumber().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.textViewNumber.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBE));

			viewHolder.imageView.setAlpha(0.5f);
		} else {
			viewHolder.textViewName.setText(name);
			viewHolder.textViewName.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));

			viewHolder.textViewNumber.setText(user.getProfile().getDisplayPhoneNumber());
			viewHolder.textViewNumber.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));

			viewHolder.imageView.setAlpha(1f);
		}


		// In progress shows a square spinning loader; otherwise the animation is detached and the
		// icon shows unrestrict for blocked users or restrict for the rest.
		if (user.isInProgress()) {
			viewHolder.imageViewStatus.getLayoutParams().width = loaderSize;
			viewHolder.imageViewStatus.getLayoutParams().height = loaderSize;

			viewHolder.imageViewStatus.setBackgroundResource(0);
			viewHolder.imageViewStatus.setImageDrawable(null);
			viewHolder.imageViewStatus.setBackground((getContext().getResources().getDrawable(R.drawable.icon_refresh_load_more)));
			viewHolder.imageViewStatus.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_around_center_point));
		} else {
			viewHolder.imageViewStatus.getLayoutParams().width = regularWidth;
			viewHolder.imageViewStatus.getLayoutParams().height = regularHeight;

			viewHolder.imageViewStatus.setAnimation(null);

			if (user.isBlocked()) {
				viewHolder.imageViewStatus.setBackgroundResource(0);
				viewHolder.imageViewStatus.setImageDrawable(null);
				viewHolder.imageViewStatus.setBackground((getContext().getResources().getDrawable(R.drawable.icon_button_unrestrict)));
			} else {
				viewHolder.imageViewStatus.setBackgroundResource(0);
				viewHolder.imageViewStatus.setImageDrawable(null);
				viewHolder.imageViewStatus.setBackground((getContext().getResources().getDrawable(R.drawable.icon_button_restrict)));
			}
		}


		// The current user cannot restrict themselves
		if (!sessionManager.getPhoneNumber().equalsIgnoreCase(user.getProfile().getDisplayPhoneNumber()) && shouldShowBlock) {
			// The user rides on the row's tag so onClick can recover which user was tapped.
			viewHolder.linearLayoutParent.setTag(user);
			viewHolder.linearLayoutParent.setOnClickListener(this);
		} else {
			// Rows for the current user's own number, or any row when blocking is disabled, lose
			// their icon and listener, since a recycled row may still hold both.
			viewHolder.imageViewStatus.setBackgroundResource(0);
			viewHolder.imageViewStatus.setImageDrawable(null);
			viewHolder.linearLayoutParent.setOnClickListener(null);
		}


		return convertView;
	}

	// Builds a title-less, cancelable confirmation dialog whose header depends on the current
	// state and type, e.g. a blocked viewer gives "Unrestrict viewer" and an unblocked contributor
	// gives "Restrict contributor".
	private void showBlockDialog(final User user) {

		final Dialog dialog = new Dialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.layout_alert_block_user);

		TextView headerTextView = (TextView) dialog.findViewById(R.id.layoutAlertBlock_textView_header);
		TextView messageTextView = (TextView) dialog.findViewById(R.id.layoutAlertBlock_textView_message);

		if (user.isBlocked()) {
			if (type == TYPE_VIEWER) {
				headerTextView.setText("Unrestrict viewer");
			} else {
				headerTextView.setText("Unrestrict contributor");
			}
			messageTextView.setText("Are you sure?");
			TextView yesTextView = (TextView) dialog.findViewById(R.id.layoutAlertBlock_textView_block);
			yesTextView.setText("Yes");
		} else {
			if (type == TYPE_VIEWER) {
				headerTextView.setText("Restrict viewer");
			} else {
				headerTextView.setText("Restrict contributor");
			}
			messageTextView.setText("Are you sure?");
			TextView yesTextView = (TextView) dialog.findViewById(R.id.layoutAlertBlock_textView_block);
			yesTextView.setText("Yes");
		}

		dialog.findViewById(R.id.layoutAlertBlock_linearLayout_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the request so the row's loader is visible
				// immediately.
				dialog.dismiss();
				sendBlockRequest(user);
			}
		});

		dialog.findViewById(R.id.layoutAlertBlock_linearLayout_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	// Blocked users are unblocked with DELETE, others are blocked with POST
	private void sendBlockRequest(final User user) {
		// Guards against duplicate requests for a user whose previous call has not returned.
		if (user.isInProgress()) {
			return;
		}
		// Setting the flag and refreshing before sending makes the loader appear at once; the
		// callbacks clear it again.
		user.setInProgress(true);
		notifyDataSetChanged();

		String apiUrl;
		if (type == TYPE_VIEWER) {
			apiUrl = ApiUtils.APIURL_MEDIA_BLOCKLIST;
		} else {
			apiUrl = ApiUtils.APIURL_EVENT_BLOCKLIST;
		}


		// Body example for a viewer: {"mediaId": blockActionId, "blockedUserId": user id};
		// contributors send eventId instead.
		JSONObject jsonObject = new JSONObject();
		try {
			if (type == TYPE_VIEWER) {
				jsonObject.put("mediaId", blockActionId);
				jsonObject.put("blockedUserId", user.getId());
			} else {
				jsonObject.put("eventId", blockActionId);
				jsonObject.put("blockedUserId", user.getId());
			}
			// The blocked state at send time picks the method, and the flag itself only changes
			// after a successful response.
			if (user.isBlocked()) {
				ApiUtils.getInstance()
					.deleteApiCall(
						apiUrl,
						jsonObject.toString(),
						sessionManager.getAuthToken(),
						new Callback() {
							@Override
							public void onFailure(@NonNull Call call, @NonNull IOException e) {
								Log.e(TAG, "on Failure @ Live Viewer Adapter");
								onAPIError(user);
							}

							@Override
							public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
								Log.e(TAG, "response code : " + response.code());
								onAPIResponse(user, response.isSuccessful());
								// Closing the body releases the OkHttp connection; it runs after
								// onAPIResponse has already been queued.
								if (response.body() != null) {
									response.body().close();
								}
							}
						}
					);
			} else {
				ApiUtils.getInstance()
					.postApiCall(
						apiUrl,
						jsonObject.toString(),
						sessionManager.getAuthToken(),
						new Callback() {
							@Override
							public void onFailure(@NonNull Call call, @NonNull IOException e) {
								Log.e(TAG, "on Failure @ Live Viewer Adapter");
								onAPIError(user);
							}

							@Override
							public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
								Log.e(TAG, "response code : " + response.code());
								onAPIResponse(user, response.isSuccessful());
								if (response.body() != null) {
									response.body().close();
								}
							}
						}
					);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Transport failures show the no-connection message and clear the loader, leaving the blocked
	// state as it was.
	private void onAPIError(final User user) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InformationUtils.showInformation((Activity) getContext(), Globals.noInternetConnection, InformationUtils.DANGER);
				user.setInProgress(false);
				notifyDataSetChanged();
			}
		});
	}

	// Runs on the UI thread because it touches views, the adapter and the host activity.
	private void onAPIResponse(final User user, final boolean isSuccessful) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only a successful HTTP status flips the state; e.g. unblocked becomes blocked
				// and the host's viewer count goes down by one, while unblocking raises it.
				if (isSuccessful) {
					user.setBlocked(!user.isBlocked());
					if (user.isBlocked()) {
						((GlobalListView) getContext()).decreaseViewers();
					} else {
						((GlobalListView) getContext()).increaseViewers();
					}
					// Contributor changes also raise two global flags so event and album screens
					// know a block happened.
					if (type == ViewerAdapter.TYPE_CONTRIBUTOR) {
						Globals.isBlockActivityDoneOnAnyoneForEvents = true;
						Globals.isBlockActivityDoneOnAnyoneForAlbum = true;
					}
				} else {
					// A non-successful status shows a generic error and leaves the blocked state
					// unchanged.
					InformationUtils.showInformation((Activity) getContext(), Globals.somethingWentWrong, InformationUtils.DANGER);
				}
				// The loader is cleared on both success and failure, re-enabling further requests
				// for this user.
				user.setInProgress(false);
				notifyDataSetChanged();
			}
		});
	}


	@Override
	public void onClick(View v) {
		// The tag holds the User set in getView; anything else only prints a stack trace.
		try {
			showBlockDialog((User) v.getTag());
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}


	@Override
	public Filter getFilter() {
		// Android runs performFiltering on a worker thread and publishResults on the UI thread, so
		// only the latter touches filteredData.
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// A null or empty constraint restores the full data list.
				if (constraint != null && constraint.length() != 0) {
					List<User> tempList = new ArrayList<>();

					// Uppercasing both sides makes the name match case-insensitive, e.g. "ann"
					// becomes "ANN" and matches "Joanne"; the phone number is compared as-is
					// against the uppercased text.
					String search = constraint.toString().toUpperCase();
					for (User user : data) {
						if (user.getProfile().getDisplayName(sessionManager.getPhoneNumber()).toUpperCase().contains(search) || user.getProfile().getDisplayPhoneNumber().contains(search)) {
							tempList.add(user);
						}
					}

					filterResults.count = tempList.size();
					filterResults.values = tempList;
				} else {
					filterResults.count = data.size();
					filterResults.values = data;
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The values are always an ArrayList, either data or the new list built above, so
				// this cast holds.
				filteredData = (ArrayList<User>) results.values;
				notifyDataSetChanged();
			}
		};
	}


	// Caches each row's child views so recycled rows skip findViewById.
	private static class ViewHolder {
		LinearLayout linearLayoutParent;
		ImageView imageView;
		LinearLayout linearLayoutFriendDot;
		TextView textViewName, textViewNumber;
		ImageView imageViewStatus;
	}


}
