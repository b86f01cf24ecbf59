/*
 * Binds a list of Media into RecyclerView rows of four kinds, chosen by negative sentinel ids:
 * regular photo thumbnails, a spinning loader row, dimmed placeholder rows and an event header.
 * The header shows the event's name, live status and time, plus either a live icon or a combined
 * image of contributor avatars that is built once every avatar has loaded or failed. Binding the
 * last regular row asks the listener for another page; isLoading blocks repeat requests until
 * notifyDataChanged or updateEvent clears it, and setHasMore(false) stops them. Clicking a
 * thumbnail opens the hosting AlbumActivity's image viewer at the row's stored position, and
 * clicking a viewer count opens a viewer list for that media.
 */
package com.solmetor.socialcam.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.solmetor.socialcam.AlbumActivity;
import com.solmetor.socialcam.GlobalListView;
import com.solmetor.socialcam.R;
import com.solmetor.socialcam.helper.CircleTransformer;
import com.solmetor.socialcam.helper.OnLoadMoreListener;
import com.solmetor.socialcam.models.Event;
import com.solmetor.socialcam.models.Media;
import com.solmetor.socialcam.models.User;
import com.solmetor.socialcam.utils.ImageUtils;
import com.solmetor.socialcam.utils.Utils;
import com.stfalcon.multiimageview.MultiImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder> implements View.OnClickListener {

    private static final String TAG = "AlbumAdapter";
    /**
     * Internal view-type codes returned by getItemViewType; they pick the layout in
     * onCreateViewHolder and are unrelated to the negative media ids below.
     */
    private static final int REGULAR_VIEW = 0;
    private static final int LOAD_VIEW = 1;
    private static final int DUMMY_VIEW = 2;
    private static final int HEADER_VIEW = 3;
    /**
     * Callers insert Media carrying one of these ids to get a loader, placeholder or header row
     * instead of a photo; any other id is treated as a real photo.
     */
    public static final int IMAGE_ID_LOAD_VIEW = -1;
    public static final int IMAGE_ID_DUMMY_VIEW = -2;
    public static final int IMAGE_ID_HEADER_VIEW = -3;
    private Context context;
    private List<Media> data;
    /**
     * Shared by the header time span and each thumbnail's capture time, giving month abbreviation,
     * day, year and 12-hour time with AM/PM in the device locale.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy, hh:mm a", Locale.getDefault());
    /**
     * Passed to the profile's getDisplayName when labelling owners, so it can depend on the
     * viewer's own number.
     */
    private String selfNumber;
    private Event event;
    /**
     * One holder type serves all four layouts: every view id is looked up, and findViewById
     * returns null for ids the inflated layout lacks, which is why binding checks each field for
     * null before using it.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewMain,imageViewLoader,imageViewOwner;
        TextView textViewName,  textViewCaptureTime, textViewViewerCount,textViewEventName,textViewTimeVerbiage, textViewDayHour,textViewTimeSpan;
        LinearLayout linearLayoutViewerCount,linearLayoutParent;
        MultiImageView multiImageView;

        ViewHolder(View itemView) {
            super(itemView);
            imageViewMain = itemView.findViewById(R.id.albumThumbnail_imageView_main);
            imageViewLoader = itemView.findViewById(R.id.albumThumbnail_imageView_loader);
            imageViewOwner = itemView.findViewById(R.id.albumThumbnail_imageView_owner);
            textViewName = itemView.findViewById(R.id.albumThumbnail_textView_ownerName);
            textViewCaptureTime = itemView.findViewById(R.id.albumThumbnail_textView_captureTime);
            textViewViewerCount = itemView.findViewById(R.id.albumThumbnail_textView_viewerCount);
            linearLayoutViewerCount = itemView.findViewById(R.id.albumThumbnail_linearLayout_viewer);
            linearLayoutParent = itemView.findViewById(R.id.albumThumbnail_linearLayout_parent);
            textViewEventName = itemView.findViewById(R.id.albumItemHeader_textView_eventName);
            textViewTimeVerbiage = itemView.findViewById(R.id.albumItemHeader_textView_verbiage);
            textViewDayHour = itemView.findViewById(R.id.albumItemHeader_textView_dayHour);
            textViewTimeSpan = itemView.findViewById(R.id.albumItemHeader_textView_timeSpan);
            multiImageView = itemView.findViewById(R.id.albumItemHeader_multiImageView_eventHeader);
        }
    }

    private OnLoadMoreListener loadMoreListener;
    /**
     * isLoading is true from the moment a page is requested until notifyDataChanged runs; hasMore
     * is cleared by the caller when no further pages exist.
     */
    private boolean isLoading = false, hasMore = true;


    public AlbumAdapter(Context context, List<Media> data, String selfNumber,Event event) {
        this.context = context;
        this.data = data;
        this.selfNumber = selfNumber;
        this.event = event;
    }
    @Override
    public int getItemViewType(int position) {
        Media media = data.get(position);
        // Maps sentinel ids to row kinds, for example id -2 gives DUMMY_VIEW and id 57 gives
        // REGULAR_VIEW.
        return media.getId() == IMAGE_ID_LOAD_VIEW ? LOAD_VIEW : media.getId() == IMAGE_ID_DUMMY_VIEW ? DUMMY_VIEW : media.getId() == IMAGE_ID_HEADER_VIEW ? HEADER_VIEW : REGULAR_VIEW;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the four codes from getItemViewType reach this switch, so each case sets a real
        // layout resource.
        int layout = 0;
        switch (viewType) {
            case REGULAR_VIEW:
                layout = R.layout.layout_album_item;
                break;
            case LOAD_VIEW:
                layout = R.layout.layout_album_loader_item;
                break;
            case DUMMY_VIEW:
                layout = R.layout.layout_album_item_dummy;
                break;
            case HEADER_VIEW:
                layout = R.layout.layout_album_item_header;
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final Media media = data.get(position);

        // Fires only on the final position, and only if it is a regular photo, so a trailing
        // loader or placeholder row never triggers paging; with 20 items, binding position 19
        // calls onLoadMore once and further binds are ignored until isLoading is reset.
        if ((position >= getItemCount() - 1) && !isLoading && loadMoreListener != null && hasMore && getItemViewType(position) == REGULAR_VIEW) {
            Log.e(TAG, "Loading more images");
            // Set before calling the listener so that a rebind during the request cannot issue a
            // second request.
            isLoading = true;
            loadMoreListener.onLoadMore();
        }

        if(getItemViewType(position) == HEADER_VIEW){

            if(holder.textViewEventName != null){
                holder.textViewEventName.setText(event.getName());
            }
            if(holder.textViewTimeVerbiage != null){
                // A live event shows only its start time; a finished one also shows the duration
                // in textViewDayHour.
                if(event.isLive()){
                    holder.textViewTimeVerbiage.setText("LIVE since ");
                    holder.textViewDayHour.setVisibility(View.GONE);

                }else{
                    holder.textViewTimeVerbiage.setText("Was LIVE for ");
                    holder.textViewDayHour.setVisibility(View.VISIBLE);
                }
            }
            if(holder.textViewTimeSpan != null){
                final Calendar calendarCaptureTime = Calendar.getInstance();
                calendarCaptureTime.setTimeInMillis(event.getStartTime());
                if (!event.isLive()){
                    // The verbiage view is also handed to the helper along with start and end
                    // times.
                    String hourDay = Utils.getHourDay(event.getStartTime(),event.getEndTime(),holder.textViewTimeVerbiage);
                    holder.textViewDayHour.setText(hourDay);
                }
                String date = simpleDateFormat.format(calendarCaptureTime.getTime());
                holder.textViewTimeSpan.setText(date);
            }

            if(holder.multiImageView != null){
                // contributor avatars keyed by contributor index; combined once all have loaded
                final Map<Integer,Bitmap> bitmapMap = new LinkedHashMap<>();
                // Cleared first because a recycled holder may still hold images from an earlier
                // bind.
                holder.multiImageView.clear();
                holder.multiImageView.setShape(MultiImageView.Shape.CIRCLE);
                holder.multiImageView.setTag(event);
                holder.multiImageView.setOnClickListener(this);
                if(event.isLive()){
                    // Live events show a single 128x128 live icon; the callback clears the view
                    // again so only that icon remains once it arrives.
                    Glide.with(context).load(R.drawable.icon_live_event_heading).asBitmap().into(new SimpleTarget<Bitmap>(128,128) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            holder.multiImageView.setBackground(null);
                            holder.multiImageView.clear();
                            holder.multiImageView.addImage(resource);
                        }
                    });

                }else{
                    for (final User contributor : event.getContributors()) {

                        String url = null;
                        int resource = -1;
                        if(contributor.getProfile()!=null && contributor.getProfile().getPhotoUrl() != null){
                            url = contributor.getProfile().getPhotoUrl();
                        }else{
                            // Contributors without a photo get a placeholder picked by position:
                            // index 0 the first variant, index 1 the second, all later ones the
                            // third.
                            resource =  (event.getContributors().indexOf(contributor) == 0? R.drawable.icon_avater_background_spaced_one : event.getContributors().indexOf(contributor) == 1 ? R.drawable.icon_avater_background_spaced_two : R.drawable.icon_avater_background_spaced_three);
                        }
                        SimpleTarget<Bitmap> simpleTarget = new SimpleTarget<Bitmap>(128, 128) {

                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                // Stores this avatar and, when the map holds as many entries as
                                // the event has contributors, builds the combined header image;
                                // with three contributors nothing is drawn until the third load
                                // ends.
                                bitmapMap.put(event.getContributors().indexOf(contributor),resource);
                                if(bitmapMap.size() ==  event.getContributors().size()){
                                    ImageUtils.generateContributorImage(holder.multiImageView,bitmapMap);
                                }
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                // A failed avatar is recorded as none, so the others still show.
                                onResourceReady(null, null);
                            }
                        };
                        // Profile photos load from their URL; otherwise the placeholder drawable
                        // chosen above is loaded into the same target.
                        if (url != null) {
                            Glide.with(context)
                                    .load(url)
                                    .asBitmap()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(simpleTarget);
                        } else {
                            if(resource != -1){
                                Glide.with(context)
                                        .load(resource)
                                        .asBitmap()
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(simpleTarget);
                            }else{
                                if(event.getContributors().size() == 1){
                                    Glide.with(context)
                                            .load(R.drawable.icon_avater_background_spaced)
                                            .asBitmap()
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(simpleTarget);
                                }else{
                                    Glide.with(context)
                                            .load(R.drawable.icon_avater_background_spaced_small)
                                            .asBitmap()
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(simpleTarget);
                                }


                            }

                        }
                    }
                }
            }
        }

        if(holder.linearLayoutParent != null){
            // Records the adapter position on the media so a click can report which item was
            // chosen.
            media.setPositionInList(position);
            holder.linearLayoutParent.setTag(media);
            holder.linearLayoutParent.setOnClickListener(this);
        }

        if (holder.imageViewMain != null) {
            if (getItemViewType(position) == DUMMY_VIEW) {
                // Placeholder rows show a grey drawable at quarter opacity instead of a thumbnail.
                holder.imageViewMain.setAlpha(0.25f);
                Glide.with(context)
                        .load(R.drawable.dummy_image_grey)
                        .dontAnimate()
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.imageViewMain);
            } else {
                Glide.with(context)
                        .load(media.getThumbnailPath() + Utils.DEFAULT_THUMBNAIL_SIZE_BIG)
                        .placeholder(R.drawable.image_light_grey)
                        .dontAnimate()
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.imageViewMain);
            }
        }
        if (holder.imageViewOwner != null) {
            // With no owner the default avatar drawable is loaded instead of a URL, and the result
            // is cropped into a circle.
            String imageUrl  = media.getOwner() == null ? null : media.getOwner().getProfile().getPhotoUrl();
            Glide.with(context)
                    .load(imageUrl == null ? R.drawable.icon_menu_avatar : imageUrl )
                    .placeholder(R.drawable.image_light_grey_circular)
                    .dontAnimate()
                    .centerCrop()
                    .transform(new CircleTransformer(context))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.imageViewOwner);
        }

        if (holder.textViewName != null) {
            // An ownerless item gets an empty name so a recycled holder does not keep the previous
            // owner's name.
            holder.textViewName.setText(media.getOwner() == null ? "" : media.getOwner().getProfile().getDisplayName(selfNumber));
        }

        if (holder.textViewCaptureTime != null) {
            // capturedAt is read as epoch milliseconds.
            Date capturedAt = new Date(media.getCapturedAt());
            String date = simpleDateFormat.format(capturedAt);
            holder.textViewCaptureTime.setText(date);
        }
        if (holder.textViewViewerCount != null) {
            holder.textViewViewerCount.setText(String.valueOf(media.getViewerCount()));
        }
        if (holder.imageViewLoader != null) {
            // Starts the rotation only when none is attached, so rebinding a loader row does not
            // restart the spin.
            if (holder.imageViewLoader.getAnimation() == null) {
                holder.imageViewLoader.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_around_center_point));
            }
        }
        if (holder.linearLayoutViewerCount != null) {
            holder.linearLayoutViewerCount.setTag(media);
            holder.linearLayoutViewerCount.setOnClickListener(this);
        }

    }


    @Override
    public int getItemCount() {
        // A null list is shown as empty rather than failing.
        return data != null ? data.size() : 0;
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by id; each clickable view carries its Media or Event as the tag
        // set during binding.
        switch (view.getId()) {
            case R.id.albumThumbnail_linearLayout_parent: {
                try {
                    Media media = (Media) view.getTag();
                    ((AlbumActivity) context).openImageActivity(media.getPositionInList());
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }
                break;
            }
            case R.id.albumThumbnail_linearLayout_viewer: {
                try {
                    Media media = (Media) view.getTag();
                    // Opens the viewer list for this media, passing the list type, the media id as
                    // list id, the event id and whether the media is the user's own.
                    Intent intent =  new Intent(context, GlobalListView.class);
                    Bundle bundle = new Bundle();
                    bundle.putString(Utils.KEY_LIST_TYPE,Utils.LIST_TYPE_VIEWER);
                    bundle.putLong(Utils.KEY_LIST_ID,media.getId());
                    bundle.putLong(Utils.KEY_EVENT_ID, event.getId());
                    bundle.putBoolean("isMine",media.isMyMedia());
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }
                break;
            }

        }
    }

    public void notifyDataChanged() {
        // Refreshes all rows, then clears isLoading so the next bind of the last row can request
        // another page.
        notifyDataSetChanged();
        isLoading = false;
    }

    public void setHasMore(boolean hasMore) {
        // Passing false stops all further load-more requests until it is set back to true.
        this.hasMore = hasMore;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void updateEvent(Event event){
        // Replaces the event shown in the header and refreshes through notifyDataChanged, which
        // also clears isLoading.
        this.event = event;
        notifyDataChanged();
    }


}
