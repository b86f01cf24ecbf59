/*
 * Shows a list of users in three row kinds, chosen by sentinel ids: ID_LOADER gives a spinning
 * loader row, ID_NO_LIVE a "no live" row, and any other id a regular row with photo, name, number
 * and time. The single ViewHolder class looks up every view id in whichever layout was inflated,
 * and views absent from that layout come back null. onBindViewHolder fills only the non-null
 * views, so one bind path serves all three layouts. The list is held by reference, so callers
 * change rows by editing it and notifying the adapter.
 */
package com.solmetor.socialcam.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solmetor.socialcam.R;
import com.solmetor.socialcam.helper.CircleTransformer;
import com.solmetor.socialcam.models.User;
import com.solmetor.socialcam.utils.Utils;

import java.util.List;

public class NearbyFriendsAdapter extends RecyclerView.Adapter<NearbyFriendsAdapter.ViewHolder> {
    private static final String TAG = "NearbyFriendsAdapter";

    private static final int NOT_AVAILABLE_VIEW = 0;
    private static final int REGULAR_VIEW = 1;
    private static final int LOAD_VIEW = 2;

    /**
     * Ids for placeholder users; real users are assumed never to carry these negative ids.
     */
    public static final int ID_LOADER = -1;
    public static final int ID_NO_LIVE = -2;

    private Context context;
    private List<User> data;

    /**
     * Passed to getDisplayName so each profile can decide how to show its name relative to the
     * current user.
     */
    private String selfNumber;

    public NearbyFriendsAdapter(Context context, List<User> data, String currentUserPhoneNumber) {
        this.context = context;
        this.data = data;
        this.selfNumber = currentUserPhoneNumber;
    }

    /**
     * Example: a user with id -1 maps to LOAD_VIEW (2), id -2 to NOT_AVAILABLE_VIEW (0), and id 57
     * to REGULAR_VIEW (1).
     */
    @Override
    public int getItemViewType(int position) {
        User user = data.get(position);

        if (user.getId() == ID_LOADER) {
            return LOAD_VIEW;
        }

        if (user.getId() == ID_NO_LIVE) {
            return NOT_AVAILABLE_VIEW;
        }

        return REGULAR_VIEW;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;

        switch (viewType) {
            case NOT_AVAILABLE_VIEW:
                layout = R.layout.layout_nearby_no_live_item;
                break;
            case REGULAR_VIEW:
                layout = R.layout.layout_nearby_regular_item;
                break;
            case LOAD_VIEW:
                layout = R.layout.layout_nearby_loader_item;
                break;
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each null check skips a view that the inflated layout does not contain.
        User user = data.get(position);

        if (holder.textViewName != null) {
            holder.textViewName.setText(user.getProfile().getDisplayName(selfNumber));
        }

        if (holder.textViewNumber != null) {
            holder.textViewNumber.setText(user.getProfile().getDisplayPhoneNumber());
        }

        if (holder.imageViewProfilePicture != null) {
            // A null or empty photo URL falls back to the avatar icon; both paths show the grey
            // placeholder while loading.
            if (user.getProfile().getPhotoUrl() != null && !user.getProfile().getPhotoUrl().isEmpty()) {
                Glide.with(context)
                        .load(user.getProfile().getPhotoUrl())
                        .placeholder(R.drawable.image_light_grey_circular)
                        .dontAnimate()
                        .centerCrop()
                        .bitmapTransform(new CircleTransformer(context))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.imageViewProfilePicture);
            } else {
                Glide.with(context)
                        .load(R.drawable.icon_menu_avatar)
                        .placeholder(R.drawable.image_light_grey_circular)
                        .dontAnimate()
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.imageViewProfilePicture);
            }
        }

        if (holder.textViewTime != null) {
            // The current clock is read at bind time, so the label only changes when the row is
            // bound again.
            String time = Utils.getMinimizedTimeFormat(user.getParticipatedAt(), System.currentTimeMillis());
            holder.textViewTime.setText(time);
        }

        if (holder.imageViewLoader != null) {
            // The rotation restarts each time a loader row is bound.
            holder.imageViewLoader.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_around_center_point));
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return data != null ? data.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewName, textViewNumber;
        ImageView imageViewLoader;
        TextView textViewTime;
        ImageView imageViewProfilePicture;

        ViewHolder(View itemView) {
            super(itemView);

            textViewName = (TextView) itemView.findViewById(R.id.layoutNearbyFriends_textView_name);
            textViewNumber = (TextView) itemView.findViewById(R.id.layoutNearbyFriends_textView_number);
            imageViewLoader = (ImageView) itemView.findViewById(R.id.layoutNearbyFriend_imageView_loader);
            textViewTime = (TextView) itemView.findViewById(R.id.layoutNearbyFriends_textView_time);
            // Each lookup returns null when the inflated layout lacks that id; the bind step
            // checks for this.
            imageViewProfilePicture = itemView.findViewById(R.id.layoutNearbyFriends_imageView_profilePicture);
        }
    }
}
