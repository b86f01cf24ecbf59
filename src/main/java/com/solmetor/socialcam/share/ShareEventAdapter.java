/*
 * Binds and filters the rows of users that an event can be shared with. At first the full list and
 * the shown list are the same instance that the caller passes in. getFilter swaps in a filtered
 * copy, and getCount and getItem read only the shown list. getView takes its name, phone, photo
 * and tick state from each User. Rows whose phone number matches the device owner's number get no
 * tick.
 */
package com.solmetor.socialcam.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solmetor.socialcam.R;
import com.solmetor.socialcam.helper.CircleTransformer;
import com.solmetor.socialcam.models.User;

import java.util.ArrayList;
import java.util.List;

public class ShareEventAdapter extends ArrayAdapter<User> implements Filterable {
    private static final String TAG = ShareEventAdapter.class.getSimpleName();

    /**
     * Unfiltered source list that the filter searches.
     */
    private List<User> data;
    /**
     * Rows currently shown; either the source list itself or a filtered copy of it.
     */
    private List<User> filteredData;
    /**
     * The device owner's phone number, used for display names and to find the owner's own row.
     */
    private String selfNumber;
    private Filter filter;

    public ShareEventAdapter(@NonNull Context context, String phoneNumber, List<User> users) {
        super(context, R.layout.layout_invite_friend_list, users);

        data = users;
        filteredData = users;
        selfNumber = phoneNumber;
    }

    /**
     * Replaces both lists with the new one, which drops any filter currently applied.
     */
    public void setData(List<User> users) {
        data = users;
        filteredData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (filteredData == null) ? 0 : filteredData.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Reports every row as enabled, so the ListView sends item clicks for each row.
        return true;
    }

    /**
     * Binds a user row, reusing the recycled view when one is given.
     *
     * @param position    current position
     * @param currentView view to show
     * @param parent      parent view
     * @return view
     */
    @Override
    @NonNull
    public View getView(final int position, @Nullable View currentView, @NonNull ViewGroup parent) {

        // The user comes from the filtered list, so positions match what is on screen.
        User user = getItem(position);

        ViewHolder viewHolder;
        if (currentView == null) {
            viewHolder = new ViewHolder();

            currentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_invite_friend_list,
                    parent, false);
            viewHolder.linearLayoutParent = (LinearLayout) currentView.findViewById(R.id.inviteFriendList_linearLayout_parent);
            viewHolder.imageProfile = (ImageView) currentView.findViewById(R.id.inviteFriendList_imageView_profile);
            viewHolder.textViewName = (TextView) currentView.findViewById(R.id.inviteFriendList_textView);
            viewHolder.textViewNumber = (TextView) currentView.findViewById(R.id.inviteFriendList_textView_Number);
            viewHolder.imageTick = (ImageView) currentView.findViewById(R.id.inviteFriendList_imageView_tick);

            currentView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) currentView.getTag();
        }

        String displayName = user.getProfile().getDisplayName(selfNumber);
        viewHolder.textViewName.setText(displayName);
        viewHolder.textViewName.setTextColor(ContextCompat.getColor(getContext(),R.color.colorBlack));
        viewHolder.textViewNumber.setText(user.getProfile().getDisplayPhoneNumber());
        viewHolder.textViewNumber.setTextColor(ContextCompat.getColor(getContext(),R.color.colorBlack));

        // Recycled views keep the tick from their last user, so it is cleared before the current
        // state is drawn.
        viewHolder.imageTick.setBackgroundResource(0);
        viewHolder.imageTick.setImageDrawable(null);
        viewHolder.imageTick.setBackground(user.isSelected()
                ? getContext().getResources().getDrawable(R.drawable.icon_check_filled)
                : getContext().getResources().getDrawable(R.drawable.icon_check_not_filled));

        // A non-empty photo URL is loaded with a grey placeholder and cropped into a circle;
        // otherwise the default avatar is shown.
        if (user.getProfile().getPhotoUrl() != null && !user.getProfile().getPhotoUrl().isEmpty()) {
            Glide.with(getContext())
                    .load(user.getProfile().getPhotoUrl())
                    .placeholder(R.drawable.image_light_grey_circular)
                    .dontAnimate()
                    .centerCrop()
                    .bitmapTransform(new CircleTransformer(getContext()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(viewHolder.imageProfile);
        } else {

            Glide.with(getContext())
                    .load(R.drawable.icon_menu_avatar)
                    .dontAnimate()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(viewHolder.imageProfile);
        }

        // The owner's own row loses its tick and its parent click listener, so it shows no share
        // state.
        if (selfNumber.equalsIgnoreCase(user.getProfile().getDisplayPhoneNumber())) {
            viewHolder.imageTick.setBackgroundResource(0);
            viewHolder.imageTick.setImageDrawable(null);
            viewHolder.linearLayoutParent.setOnClickListener(null);
        }

        return currentView;
    }

    @Nullable
    @Override
    public User getItem(int position) {
        return filteredData.get(position);
    }

    @Override
    public Filter getFilter() {
        // One Filter serves every keystroke, so a newer text cancels the pending older one and
        // results are published in order.
        if (filter != null)
            return filter;
        return filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence filterText) {
                FilterResults filterResults = new FilterResults();

                // Empty or null text restores the full source list itself, not a copy.
                if (filterText == null || filterText.length() == 0) {
                    filterResults.count = data.size();
                    filterResults.values = data;
                } else {
                    ArrayList<User> filteredList = new ArrayList<>();
                    // Both the text and the names are uppercased, so the name match ignores case;
                    // for example, "ann" becomes "ANN" and matches the name "Anna". The phone
                    // check uses the uppercased text as well, which leaves digits unchanged, so
                    // "98" matches a number that contains 98.
                    filterText = filterText.toString().toUpperCase();
                    for (int i = 0; i < data.size(); i++) {
                        User user = data.get(i);

                        if (user.getProfile().getDisplayName(selfNumber).toUpperCase().contains(filterText) || user.getProfile().getDisplayPhoneNumber().contains(filterText)) {
                            filteredList.add(user);
                        }
                    }
                    filterResults.count = filteredList.size();
                    filterResults.values = filteredList;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter publishes results on the UI thread, so switching the shown list and
                // notifying happen there.
                filteredData = (ArrayList<User>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Holds a row's child views in the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    private static class ViewHolder {
        LinearLayout linearLayoutParent;
        ImageView imageProfile;
        ImageView imageTick;
        TextView textViewName;
        TextView textViewNumber;
    }
}
