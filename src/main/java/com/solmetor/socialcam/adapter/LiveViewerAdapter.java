/*
 * Shows a searchable list of viewers, each row with avatar, friend dot, display name, phone number
 * and a restrict or unrestrict status image. Tapping another viewer's row (only when blocking is
 * enabled) opens a confirmation dialog. Confirming flips that User's blocked flag in place, adds
 * or removes its id in the session's restricted list, moves the hosting activity's live-viewer
 * count, and redraws the list. getCount and getItem read filteredData, while the filter always
 * scans the full data list, so the adapter's list and data start as the same list and filtering
 * never shrinks the source.
 */
package com.solmetor.socialcam.adapter;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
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
import com.solmetor.socialcam.LiveViewerActivity;
import com.solmetor.socialcam.R;
import com.solmetor.socialcam.helper.CircleTransformer;
import com.solmetor.socialcam.models.User;
import com.solmetor.socialcam.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class LiveViewerAdapter extends ArrayAdapter<User> implements View.OnClickListener, Filterable {
    private static final String TAG = "LiveViewerAdapter";
    /**
     * One shared span instance is applied to both name and number of every blocked row.
     */
    private static final StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();

    private SessionManager sessionManager;
    /**
     * When false, no row is clickable and no status image is shown.
     */
    private boolean shouldShowBlock;
    /**
     * Pixel size of the restrict/unrestrict button image, read once from dimension resources.
     */
    private int regularWidth, regularHeight;
    /**
     * Square size used for the status image while it shows the spinning loader.
     */
    private int loaderSize;

    /**
     * Full, unfiltered list that the filter searches on each query.
     */
    private List<User> data;
    /**
     * Rows currently shown; either the same list as data or a filtered copy from publishResults.
     */
    private List<User> filteredData;

    private long blockActionId;

    public LiveViewerAdapter(@NonNull Context context, SessionManager sessionManager, ArrayList<User> data, boolean shouldShowBlock, long blockActionId) {
        super(context, R.layout.layout_live_viewer_item, data);

        this.sessionManager = sessionManager;
        this.shouldShowBlock = shouldShowBlock;
        this.data = data;
        // Both fields point at the same list until a non-empty filter query is published.
        this.filteredData = data;
        regularWidth = (int) getContext().getResources().getDimension(R.dimen._65sdp);
        regularHeight = (int) getContext().getResources().getDimension(R.dimen._20sdp);
        loaderSize = (int) getContext().getResources().getDimension(R.dimen._20sdp);

        this.blockActionId = blockActionId;
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Nullable
    @Override
    public User getItem(int position) {
        return filteredData.get(position);
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        User user = getItem(position);

        ViewHolder viewHolder;
        // Rows are recycled, so every visual property set below is set in both branches of each
        // condition to clear leftovers from the previous user.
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

        // A null or empty photo URL falls back to the bundled avatar icon, drawn without the
        // circle transform.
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

        // The session's own phone number is passed so the profile can choose how to render its
        // display name.
        String name = user.getProfile().getDisplayName(sessionManager.getPhoneNumber());

        if (user.isBlocked()) {
            // SPANNABLE buffer type makes getText return a Spannable, which the cast on the next
            // line depends on; the span covers the whole string.
            viewHolder.textViewName.setText(name, TextView.BufferType.SPANNABLE);
            ((Spannable) viewHolder.textViewName.getText()).setSpan(STRIKE_THROUGH_SPAN,
                    0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.textViewName.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBE));

            viewHolder.textViewNumber.setText(user.getProfile().getDisplayPhoneNumber(), TextView.BufferType.SPANNABLE);
            ((Spannable) viewHolder.textViewNumber.getText()).setSpan(STRIKE_THROUGH_SPAN,
                    0, user.getProfile().getDisplayPhoneNumber().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.textViewNumber.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBE));

            // Blocked viewers also get a half-transparent avatar; the else branch restores full
            // opacity.
            viewHolder.imageView.setAlpha(0.5f);
        } else {
            // Plain setText replaces the spannable buffer, so a strike-through from a recycled
            // blocked row does not carry over.
            viewHolder.textViewName.setText(name);
            viewHolder.textViewName.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));

            viewHolder.textViewNumber.setText(user.getProfile().getDisplayPhoneNumber());
            viewHolder.textViewNumber.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));

            viewHolder.imageView.setAlpha(1.0f);
        }

        // While a request is in progress, the status image becomes a square spinner; otherwise it
        // is the wider button and any running animation is cleared.
        if (user.isInProgress()) {
            viewHolder.imageViewStatus.getLayoutParams().width = loaderSize;
            viewHolder.imageViewStatus.getLayoutParams().height = loaderSize;
            viewHolder.imageViewStatus.setBackgroundResource(0);
            viewHolder.imageViewStatus.setImageDrawable(null);
            viewHolder.imageViewStatus.setBackground(getContext().getResources().getDrawable(R.drawable.icon_refresh_load_more));
            viewHolder.imageViewStatus.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_around_center_point));
        } else {
            viewHolder.imageViewStatus.getLayoutParams().width = regularWidth;
            viewHolder.imageViewStatus.getLayoutParams().height = regularHeight;
            viewHolder.imageViewStatus.setAnimation(null);
            // A blocked viewer shows the unrestrict button, an unblocked one the restrict button.
            if (user.isBlocked()) {
                viewHolder.imageViewStatus.setBackgroundResource(0);
                viewHolder.imageViewStatus.setImageDrawable(null);
                viewHolder.imageViewStatus.setBackground(getContext().getResources().getDrawable(R.drawable.icon_button_unrestrict));
            } else {
                viewHolder.imageViewStatus.setBackgroundResource(0);
                viewHolder.imageViewStatus.setImageDrawable(null);
                viewHolder.imageViewStatus.setBackground(getContext().getResources().getDrawable(R.drawable.icon_button_restrict));
            }
        }

        // Rows whose number matches the session's own number never get a click handler, and their
        // status image is cleared.
        if (!sessionManager.getPhoneNumber().equalsIgnoreCase(user.getProfile().getDisplayPhoneNumber())) {
            if (shouldShowBlock) {
                // The user is stored as the row's tag before the listener is set, because onClick
                // reads it back from the clicked view.
                viewHolder.linearLayoutParent.setTag(user);
                viewHolder.linearLayoutParent.setOnClickListener(this);
            } else {
                // With blocking disabled, the status image set above is wiped and the listener
                // removed.
                viewHolder.imageViewStatus.setBackgroundResource(0);
                viewHolder.imageViewStatus.setImageDrawable(null);
                viewHolder.linearLayoutParent.setOnClickListener(null);
            }
        } else {
            viewHolder.imageViewStatus.setBackgroundResource(0);
            viewHolder.imageViewStatus.setImageDrawable(null);
            viewHolder.linearLayoutParent.setOnClickListener(null);
        }

        return convertView;
    }

    /**
     * Builds a title-less, back-cancellable dialog whose header names the action the tap will
     * perform; only the Yes button triggers sendBlockRequest.
     */
    private void showBlockDialog(final User user) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_alert_block_user);

        TextView textViewHeader = dialog.findViewById(R.id.layoutAlertBlock_textView_header);
        TextView textViewMessage = dialog.findViewById(R.id.layoutAlertBlock_textView_message);

        if (user.isBlocked()) {
            textViewHeader.setText("Unrestrict viewer");
            textViewMessage.setText("Are you sure?");

            TextView textView = dialog.findViewById(R.id.layoutAlertBlock_textView_block);
            textView.setText("Yes");
        } else {
            textViewHeader.setText("Restrict viewer");
            textViewMessage.setText("Are you sure?");

            TextView textView = dialog.findViewById(R.id.layoutAlertBlock_textView_block);
            textView.setText("Yes");
        }

        dialog.findViewById(R.id.layoutAlertBlock_linearLayout_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The dialog is dismissed before the request, so it is gone before the list is
                // redrawn.
                sendBlockRequest(user);
            }
        });

        dialog.findViewById(R.id.layoutAlertBlock_linearLayout_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Toggles the user's restricted state; a user already marked in progress is ignored, so a
     * repeated confirm cannot apply twice.
     */
    private void sendBlockRequest(User user) {
        if (user.isInProgress()) {
            return;
        }

        user.setInProgress(true);
        notifyDataSetChanged();

        // The adapter's context must be a LiveViewerActivity, or the cast throws
        // ClassCastException. Unrestricting a viewer counts them back in; restricting removes them
        // from the count.
        if (user.isBlocked()) {
            sessionManager.removeRestrictedUserId(user.getId());
            ((LiveViewerActivity) getContext()).increaseLiveViewers();
        } else {
            sessionManager.addRestrictedUserId(user.getId());
            ((LiveViewerActivity) getContext()).decreaseLiveViewers();
        }

        // The flag is flipped only after the session list and count have been updated, so the
        // branch above reads the old state.
        user.setBlocked(!user.isBlocked());
        user.setInProgress(false);
        // The second notify redraws the row with its new blocked styling and the regular status
        // button.
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        try {
            // The tag set in getView is expected to be a User; a tag of another type is only
            // logged.
            showBlockDialog((User) v.getTag());
        } catch (ClassCastException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();

                if (charSequence != null && charSequence.length() != 0) {
                    final List<User> filteredData = new ArrayList<>();

                    // Names are upper-cased before comparison, but numbers are searched as they
                    // are, against the upper-cased query.
                    String charSequenceString = charSequence.toString().toUpperCase();

                    for (User user : data) {
                        if (user.getProfile().getDisplayName(sessionManager.getPhoneNumber()).toUpperCase().contains(charSequenceString) ||
                                user.getProfile().getDisplayPhoneNumber().contains(charSequenceString)) {
                            filteredData.add(user);
                        }
                    }

                    filterResults.count = filteredData.size();
                    filterResults.values = filteredData;
                } else {
                    // Both branches yield an ArrayList (a new one, or the ArrayList passed to the
                    // constructor), which the cast in publishResults relies on.
                    filterResults.count = data.size();
                    filterResults.values = data;
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces only the visible list; data stays untouched for the next query.
                filteredData = (ArrayList<User>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    private static class ViewHolder {
        LinearLayout linearLayoutParent;
        ImageView imageView;
        LinearLayout linearLayoutFriendDot;
        TextView textViewName, textViewNumber;
        ImageView imageViewStatus;
    }
}
