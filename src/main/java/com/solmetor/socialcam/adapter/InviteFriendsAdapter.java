/*
 * Lists contacts with check marks so the user can pick several to invite. getView binds each User
 * to a recycled row and tags the row with it; a tap on the row toggles that User's selected flag
 * and adds it to or removes it from selectedUsers, which callers read through getSelectedUsers.
 * Because the selection lives on the User objects and in that list, it survives filtering:
 * getFilter narrows data into filteredData exactly as in ContactAdapter, and getCount and getItem
 * read filteredData.
 */
package com.solmetor.socialcam.adapter;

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

public class InviteFriendsAdapter extends ArrayAdapter<User> implements View.OnClickListener, Filterable {

    private static final String TAG = ContactAdapter.class.getSimpleName();
    private List<User> data;
    private List<User> filteredData;
    private String selfNumber;
    /**
     * Holds the users picked by tapping, in the order they were picked; onClick keeps it in step
     * with each User's selected flag, and setData does not clear it.
     */
    private List<User> selectedUsers = new ArrayList<>();

    /**
     * A Parameterized Constructor to initialize the data members of this class
     *
     * @param context    Context of the user
     * @param selfNumber phone number of this user
     * @param objects    list of users in the contacts of this user
     */
    public InviteFriendsAdapter(@NonNull Context context, String selfNumber, List<User> objects) {
        // The layout id given to the superclass is not used for rows, since getView inflates
        // layout_invite_friend_list itself.
        super(context, R.layout.layout_live_viewer_item, objects);
        this.data = objects;
        this.filteredData = objects;
        this.selfNumber = selfNumber;
    }

    /**
     * Points both lists at the new data, dropping any active filter result, and redraws.
     */
    public void setData(List<User> data) {
        this.data = data;
        this.filteredData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as zero rows.
        return filteredData == null ? 0 : filteredData.size();
    }

    @Nullable
    @Override
    public User getItem(int position) {
        // Positions index the filtered list.
        return filteredData.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final User detail = getItem(position);
        View rowView = convertView;
        ViewHolder holder;

        // The first inflation caches the row's views in a ViewHolder tag; recycled rows reuse it,
        // so each attribute below is set on every bind.
        if (rowView == null) {
            holder = new ViewHolder();

            rowView = LayoutInflater.from(getContext()).inflate(R.layout.layout_invite_friend_list, parent, false);

            holder.linearLayoutParent = (LinearLayout) rowView.findViewById(R.id.inviteFriendList_linearLayout_parent);
            holder.imageProfile = (ImageView) rowView.findViewById(R.id.inviteFriendList_imageView_profile);
            holder.textViewName = (TextView) rowView.findViewById(R.id.inviteFriendList_textView);
            holder.textViewNumber = (TextView) rowView.findViewById(R.id.inviteFriendList_textView_Number);
            holder.imageTick = (ImageView) rowView.findViewById(R.id.inviteFriendList_imageView_tick);


            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        final String nameStr = detail.getProfile().getDisplayName(selfNumber);

        holder.textViewName.setText(nameStr);
        holder.textViewName.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));

        holder.textViewNumber.setText(detail.getProfile().getDisplayPhoneNumber());
        holder.textViewNumber.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));

        // The old background and image are cleared, then the filled or empty check is chosen from
        // the User's selected flag.
        holder.imageTick.setBackgroundResource(0);
        holder.imageTick.setImageDrawable(null);
        holder.imageTick.setBackground(detail.isSelected() ? getContext().getResources().getDrawable(R.drawable.icon_check_filled)
                : getContext().getResources().getDrawable(R.drawable.icon_check_not_filled));

        // A non-empty photo URL loads as a circle over a placeholder; otherwise the default avatar
        // is shown without the circle transform.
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

        // The user's own row loses its check mark and click handler, so it can never be selected.
        if (selfNumber.equalsIgnoreCase(detail.getProfile().getDisplayPhoneNumber())) {
            //don't display the check mark for this user
            holder.imageTick.setBackgroundResource(0);
            holder.imageTick.setImageDrawable(null);
            holder.linearLayoutParent.setOnClickListener(null);
        } else {
            // The tag lets onClick recover which User was tapped.
            holder.linearLayoutParent.setTag(detail);
            holder.linearLayoutParent.setOnClickListener(this);
        }

        return rowView;
    }

    /**
     * to get all the user that are selected
     *
     * @return list containing the selected users
     */
    public List<User> getSelectedUsers() {
        return selectedUsers;
    }

    @Override
    public void onClick(View v) {
        try {
            // user row has been clicked
            User user = (User) v.getTag();
            // The flag is toggled first and the branch below reads the new value, so a tap on an
            // unselected user adds it and a tap on a selected user removes it by equality.
            user.setSelected(!user.isSelected());
            // toggle the values
            if (user.isSelected()) {
                // selected from unselected
                selectedUsers.add(user);
            } else {
                // unselected from selected
                selectedUsers.remove(selectedUsers.indexOf(user));
            }
            // Redraw so the check mark matches the new flag.
            notifyDataSetChanged();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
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

        // A new Filter is built on each call; its results replace only filteredData, never data.
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filteredValues = new FilterResults();

                // An empty or null query shows the whole data list again.
                if (constraint == null || constraint.length() == 0) {

                    // No filter implemented we return all the list
                    filteredValues.values = data;
                    filteredValues.count = data.size();
                } else {
                    List<User> newValues = new ArrayList<>();

                    // Name matching ignores case; the number is matched against the query as
                    // typed, for example "07" matches any number containing 07.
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
                // The visible list is swapped for the result and the view redraws; selected flags
                // carry over because the User objects are the same.
                filteredData = (ArrayList<User>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Caches the row's views as its tag for reuse on recycling.
     */
    private static class ViewHolder {
        LinearLayout linearLayoutParent;
        ImageView imageProfile;
        TextView textViewName;
        TextView textViewNumber;
        ImageView imageTick;
    }
}
