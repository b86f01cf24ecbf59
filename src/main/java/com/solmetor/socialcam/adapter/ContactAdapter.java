/*
 * Shows the user's contacts as rows with name, number, photo and a block or unblock button, and a
 * tap on a row flips that contact's block state on the server. getView binds each User to a
 * recycled row and tags the row with that User, so onClick can hand it to sendBlockRequest.
 * sendBlockRequest marks the user in progress, redraws, and calls ApiUtils.deleteApiCall when the
 * user is blocked or postApiCall when not. The network callbacks pass to onAPIError or
 * onAPIResponse, which clear the in-progress flag on the UI thread; only a successful response
 * flips the blocked flag and sets the Globals flags. getFilter narrows data into filteredData, the
 * list that getCount, getItem and getView read.
 */
package com.solmetor.socialcam.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solmetor.socialcam.R;
import com.solmetor.socialcam.helper.CircleTransformer;
import com.solmetor.socialcam.models.User;
import com.solmetor.socialcam.utils.ApiUtils;
import com.solmetor.socialcam.utils.Globals;
import com.solmetor.socialcam.utils.InformationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context passed in must be an Activity, because the response handlers cast getContext() to
 * Activity to reach runOnUiThread and InformationUtils.showInformation.
 */
public class ContactAdapter extends ArrayAdapter<User> implements View.OnClickListener, Filterable {

    private static final String TAG = "ContactAdapter";
    /**
     * One span instance is shared by every blocked row's name and number instead of making a new
     * one on each bind.
     */
    private static final StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();
    /**
     * data is the full list that the filter searches, and filteredData is the list on screen; both
     * refer to the same list until a filter publishes a new one.
     */
    private List<User> data;
    private List<User> filteredData;
    private String selfNumber;
    private String authToken;
    /**
     * regularWidth and regularHeight size the block or unblock button, while loaderSize is the
     * square side used while a request runs.
     */
    private int regularWidth, regularHeight, loaderSize;

    /**
     * Points both lists at the new data, which drops any filter result that was showing, then
     * redraws.
     */
    public void setData(List<User> data) {
        this.data = data;
        this.filteredData = data;
        notifyDataSetChanged();
    }

    /**
     * A Parameterized Constructor to initialize the data members of this class
     *
     * @param context     Context of the user
     * @param selfNumber  phone number of this user
     * @param authToken   authentication token of this user
     * @param objects     list of users in the contacts of this user
     */
    public ContactAdapter(@NonNull Context context, String selfNumber, String authToken, List<User> objects) {
        // The layout id given to the superclass is not used for rows, since getView inflates
        // layout_block_list itself; getCount and getItem are overridden to read filteredData.
        super(context, R.layout.layout_live_viewer_item, objects);
        this.data = objects;
        filteredData = objects;
        this.selfNumber = selfNumber;
        this.authToken = authToken;
        // getDimension returns pixels as a float, and the cast drops the fraction, for example
        // 42.9 becomes 42.
        this.regularWidth=(int)context.getResources().getDimension(R.dimen._65sdp);
        this.regularHeight=(int)context.getResources().getDimension(R.dimen._20sdp);

        loaderSize = (int) getContext().getResources().getDimension(R.dimen._20sdp);
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list with zero rows.
        return filteredData == null ? 0 : filteredData.size();
    }

    @Nullable
    @Override
    public User getItem(int position) {
        // Positions index the filtered list, so position 0 after a filter is the first match and
        // not the first contact.
        return filteredData.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final User detail = getItem(position);
        View rowView = convertView;
        ViewHolder holder;

        // The inflated row stores a ViewHolder as its tag so recycled rows skip findViewById;
        // every attribute set below must be set in both branches, or a recycled row keeps the
        // previous user's look.
        if (rowView == null) {
            holder = new ViewHolder();
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.layout_block_list, parent, false);

            holder.frameLayoutParent = (FrameLayout) rowView.findViewById(R.id.blocklist_linearLayout_parent);
            holder.imageProfile = (ImageView) rowView.findViewById(R.id.blocklist_imageView_profile);
            holder.textViewName = (TextView) rowView.findViewById(R.id.blocklist_textView);
            holder.textViewNumber = (TextView) rowView.findViewById(R.id.blocklist_textView_Number);
            holder.imageTick = (ImageView) rowView.findViewById(R.id.blocklist_imageView_tick);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        final String nameStr = detail.getProfile().getDisplayName(selfNumber);
        //if user is blocked
        if (detail.isBlocked()) {
            // BufferType.SPANNABLE makes getText return a Spannable, which the cast below needs;
            // the strike span covers the whole string, from 0 to its length.
            holder.textViewName.setText(nameStr, TextView.BufferType.SPANNABLE);
            ((Spannable) holder.textViewName.getText()).setSpan(STRIKE_THROUGH_SPAN,
                    0, nameStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.textViewName.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBE));

            //add strike through
            holder.textViewNumber.setText(detail.getProfile().getDisplayPhoneNumber(), TextView.BufferType.SPANNABLE);
            ((Spannable) holder.textViewNumber.getText()).setSpan(STRIKE_THROUGH_SPAN,
                    0, detail.getProfile().getDisplayPhoneNumber().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.textViewNumber.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBE));
            // Blocked contacts show a half-transparent photo.
            holder.imageProfile.setAlpha(0.5f);
        }

        // user unblocked
        else {

            // Plain setText replaces the struck-through text from a recycled blocked row, and the
            // colour and alpha are reset here for the same reason.
            holder.textViewName.setText(nameStr);
            holder.textViewName.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));

            holder.textViewNumber.setText(detail.getProfile().getDisplayPhoneNumber());
            holder.textViewNumber.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));

            holder.imageProfile.setAlpha(1.0f);
        }
        // While a request runs, the button becomes a square spinner of loaderSize on each side
        // with a rotating refresh icon.
        if (detail.isInProgress()) {

            holder.imageTick.getLayoutParams().width = loaderSize;
            holder.imageTick.getLayoutParams().height = loaderSize;
            // The old background and image are cleared before the new background is set, so two
            // icons never stack.
            holder.imageTick.setBackgroundResource(0);
            holder.imageTick.setImageDrawable(null);


            holder.imageTick.setBackground(getContext().getResources().getDrawable(R.drawable.icon_refresh_load_more));
            holder.imageTick.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_around_center_point));
        } else {
            // The button size is restored and the rotation is cleared, since a recycled row may
            // last have shown the spinner.
            holder.imageTick.getLayoutParams().width = regularWidth;
            holder.imageTick.getLayoutParams().height = regularHeight;
            holder.imageTick.setAnimation(null);

            // Blocked users get icon_block_button and all others get icon_unblock_button.
            if (detail.isBlocked()) {
                holder.imageTick.setBackgroundResource(0);
                holder.imageTick.setImageDrawable(null);
                holder.imageTick.setBackground(getContext().getResources().getDrawable(R.drawable.icon_block_button));
            } else {
                holder.imageTick.setBackgroundResource(0);
                holder.imageTick.setImageDrawable(null);
                holder.imageTick.setBackground(getContext().getResources().getDrawable(R.drawable.icon_unblock_button));
            }
        }

        // A non-empty photo URL loads cropped to a circle over a grey placeholder; a null or empty
        // URL loads the default avatar without the circle transform.
        if (detail.getProfile().getPhotoUrl() != null && !detail.getProfile().getPhotoUrl().isEmpty()) {
            Glide.with(getContext()).load(detail.getProfile().getPhotoUrl())
                    .placeholder(R.drawable.image_light_grey_circular)
                    .dontAnimate()
                    .centerCrop()
                    .bitmapTransform(new CircleTransformer(getContext()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.imageProfile);
        } else {
            Glide.with(getContext()).load(R.drawable.icon_menu_avatar)
                    .dontAnimate()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.imageProfile);
        }

        // This check runs after the branches above and overrides them: the user's own row loses
        // its button and click handler, whatever its blocked or in-progress state.
        if (selfNumber.equalsIgnoreCase(detail.getProfile().getDisplayPhoneNumber())) {
            //don't display block or unBlock button
            holder.imageTick.setBackgroundResource(0);
            holder.imageTick.setImageDrawable(null);
            holder.frameLayoutParent.setOnClickListener(null);
        } else {
            // The User travels on the clicked view's tag so onClick can find which row was tapped.
            holder.frameLayoutParent.setTag(detail);
            holder.frameLayoutParent.setOnClickListener(this);
        }

        return rowView;
    }

    @Override
    public void onClick(View v) {
        try {
            // A tag that is not a User is caught below, and then no request is sent.
            User user = (User) v.getTag();
            sendBlockRequest(user);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * method to block/unblock this user
     *
     * @param user user that has to be blocked/unblocked
     */
    private void sendBlockRequest(final User user) {

        // A second tap while a request is outstanding is ignored, so one user never has two
        // requests at once.
        if (user.isInProgress()) return;

        user.setInProgress(true);
        // Redraw at once so the row shows the spinner before the network answers.
        ContactAdapter.this.notifyDataSetChanged();

        String url = ApiUtils.APIURL_BLOCKLIST;

        JSONObject jsonObject = new JSONObject();
        try {
            // The body carries only the raw phone number, not the display number shown in the row.
            jsonObject.put("phoneNumber", user.getPhoneNumber());

            // The direction comes from the current local state: a blocked user is sent for
            // unblocking, any other user for blocking.
            if (user.isBlocked()) {
                //unblock user
                ApiUtils.getInstance().deleteApiCall(url, jsonObject.toString(), authToken, new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        Log.e(TAG, "on Failure @ Contact Adapter");
                        onAPIError(user);
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        Log.e(TAG, "response code : " + response.code());
                        // OkHttp counts only codes 200 to 299 as successful, so for example a 404
                        // reaches onAPIResponse with false and shows an error.
                        onAPIResponse(user, response.isSuccessful());
                        // The body is closed after handling so the connection is released.
                        if (response.body() != null) {
                            response.body().close();
                        }
                    }
                });
            } else {
                //block user
                ApiUtils.getInstance().postApiCall(url, jsonObject.toString(), authToken, new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        Log.e(TAG, "on Failure @ Contact Adapter");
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
                });
            }
        } catch (JSONException e) {
            // If building the JSON fails, neither request is sent.
            e.printStackTrace();
        }
    }

    /**
     * method to be called when API call failed
     *
     * @param user user whose block status failed
     */
    private void onAPIError(final User user) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InformationUtils.showInformation((Activity) getContext(),
                        Globals.checkInternetConnection, InformationUtils.DANGER);

                // Clearing the flag lets the row be tapped again; the blocked state stays as it
                // was.
                user.setInProgress(false);
                ContactAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * method to be called when API call was completed
     *
     * @param user user whose block status was changed
     */
    private void onAPIResponse(final User user, final boolean isOperationSuccessful) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On success the local blocked flag is flipped instead of being read back from the
                // server, so a block becomes blocked and an unblock becomes unblocked.
                if (isOperationSuccessful) {
                    //operation successful
                    user.setBlocked(!user.isBlocked());
                    //set flag for update on exit
                        Globals.isBlockActivityDoneOnAnyoneForGlobalListView = true;
                        Globals.isBlockActivityDoneOnAnyoneForEvents = true;
                        Globals.isBlockActivityDoneOnAnyoneForAlbum = true;
                } else {
                    InformationUtils.showInformation((Activity) getContext(),
                            Globals.somethingWentWrong, InformationUtils.DANGER);
                }
                // The in-progress flag is cleared on both success and failure, and the redraw
                // replaces the spinner with the new button.
                user.setInProgress(false);
                ContactAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every row reports itself enabled.
        return true;
    }

    /**
     * to filter and get a subset of this adapter's data set which satisfy the filters
     */
    @Override
    public Filter getFilter() {
        // Each call returns a new Filter; the Filter base class runs performFiltering on a worker
        // thread and publishResults on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filteredValues = new FilterResults();
                // An empty or null query returns the full data list itself, with its size as the
                // count.
                if (constraint == null || constraint.length() == 0) {
                    // No filter implemented we return all the list
                    filteredValues.values = data;
                    filteredValues.count = data.size();
                } else {
                    List<User> newValues = new ArrayList<>();
                    // Names are matched case-insensitively by upper-casing both sides, and numbers
                    // by plain substring: "ann" becomes "ANN" and matches "Joanna", and "555"
                    // matches a number containing 555.
                    String filter = constraint.toString().toUpperCase();
                    for (User user : data) {
                        if (user.getProfile().getDisplayName(selfNumber).toUpperCase().contains(filter)
                                || user.getProfile().getDisplayPhoneNumber().contains(filter)) {
                            newValues.add(user);
                        }
                    }
                    filteredValues.count = newValues.size();
                    filteredValues.values = newValues;
                }
                return filteredValues;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The result replaces the visible list, and the redraw makes getCount and getItem
                // read it.
                filteredData = (ArrayList<User>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Holds the views of one row, stored as the row's tag and reused when the row is recycled.
     */
    private static class ViewHolder {
        FrameLayout frameLayoutParent;
        ImageView imageProfile;
        TextView textViewName;
        TextView textViewNumber;
        ImageView imageTick;
    }
}
