/*
 * Shows a grid of media Uris from which the user picks items for a post: up to three when
 * multi-post is on, at most one otherwise. The selection is a LinkedList of positions in pick
 * order. getItemViewType combines it with each Uri's MIME type to choose one of four holder
 * classes, and the selected holders show a 1-based order number when multi-post is on. Every
 * change to the selection calls notifyItemChanged on the affected positions. Because the view type
 * itself changes, RecyclerView supplies a holder of the new class for that row. All four holders
 * inflate the same library_image layout and differ only in the views they fill.
 */
package com.zenvozo.android.adapters;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.zenvozo.android.R;
import com.zenvozo.android.util.IdentityConverter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LibraryGridViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * REGULAR_VIDEO_AUDIO and SELECTED_VIDEO_AUDIO each cover both video and audio.
     */
    private static final int REGULAR_IMAGE = 0;
    private static final int REGULAR_VIDEO_AUDIO = 2;
    private static final int SELECTED_VIDEO_AUDIO = 3;
    private static final int SELECTED_IMAGE = 1;

    private List<Uri> mUris;
    private Context context;
    private LayoutInflater mInflater;
    /**
     * Holds positions in the order they were picked, and index + 1 is the number shown on a
     * selected tile. The positions refer to mUris, so updateMedia clears them.
     */
    private LinkedList<Integer> selectedItems;
    /**
     * Stays false until enableMultipost is called.
     */
    private boolean multiPostEnabled;

    // data is passed into the constructor
    public LibraryGridViewAdapter(Context context, List<Uri> data) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.mUris = data;
        selectedItems = new LinkedList<>();
    }

    public void enableMultipost(Boolean enabled) {
        multiPostEnabled = enabled;
        //grab all the items that were selected previously; keep only the first one if multiselect was disabled
        LinkedList<Integer> previouslySelected = (LinkedList<Integer>) selectedItems.clone();
        if (!multiPostEnabled) {
            // Example: with [4, 9, 2] selected and multi-post turned off, only 4 stays selected,
            // and 4, 9 and 2 are all rebound.
            if (selectedItems.size() > 0) {
                Integer preserveSelected = selectedItems.getFirst();
                selectedItems.clear();
                selectedItems.add(preserveSelected);
            } else {
                selectedItems.clear();
            }
        }
        //update all the items that where previously selected
        for (Integer i : previouslySelected)
            notifyItemChanged(i);
    }

    /**
     * Replaces the list reference and drops all selections, since the old positions would point at
     * different media.
     */
    public void updateMedia(List<Uri> media) {
        //update the uri list
        mUris = media;

        selectedItems.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {

        String uriContentType;
        // The MIME type is looked up on every call. A null type is logged and the item is shown as
        // a regular image.
        if ((uriContentType = IdentityConverter.getMimeType(mUris.get(position), this.context)) == null) {
            Crashlytics.log(" This is th uri of the thing that is making it crash on sam android: " + mUris.get(position).toString());
            return REGULAR_IMAGE;
        }    // if not empty and contains an active position
        // Selection is checked before media kind, so a selected video or audio item gets
        // SELECTED_VIDEO_AUDIO.
        if (!selectedItems.isEmpty() && selectedItems.contains(position)) {
            // Any type not starting with video or audio, including every image type, counts as an
            // image.
            if (!uriContentType.startsWith("video") && !uriContentType.startsWith("audio")) {
                return SELECTED_IMAGE;
            } else {
                return SELECTED_VIDEO_AUDIO;
            }
        }   //not in selected items
        else {
            if (uriContentType.startsWith("video")
                    || uriContentType.startsWith("audio")) {
                return REGULAR_VIDEO_AUDIO;
            }
        }

        return REGULAR_IMAGE;
    }

    /**
     * Returns Uri.EMPTY for an empty list. Otherwise the position must be in range.
     */
    public Uri getImageUri(Integer position) {
        if (!mUris.isEmpty())
            return mUris.get(position);
        else return Uri.EMPTY;
    }

    /**
     * The argument is an Integer, so selectedItems.remove(selectedItem) removes that value and not
     * the element at that index.
     */
    public void toggleSelected(Integer selectedItem) {

        if (!selectedItems.contains(selectedItem)) {
            if (multiPostEnabled) {
                // A fourth pick in multi-post mode is ignored without notice. Example: with [1, 5,
                // 7] selected, toggling 3 changes nothing, though the loop below still rebinds 1,
                // 5 and 7.
                if (selectedItems.size() < 3) {
                    selectedItems.add(selectedItem);
                }
            } else {
                // The replaced pick is rebound too, so it loses its selected look.
                if (!selectedItems.isEmpty()) notifyItemChanged(selectedItems.getFirst());
                selectedItems.clear();
                selectedItems.add(selectedItem);
            }
        } else {
            selectedItems.remove(selectedItem);
            // The removed position is notified here because the loop below no longer visits it.
            // The remaining positions are rebound so their numbers close the gap: removing 5 from
            // [1, 5, 7] renumbers 7 from 3 to 2.
            notifyItemChanged(selectedItem);
        }

        for (Integer i : selectedItems) {
            notifyItemChanged(i);

        }
    }

    /**
     * Returns the Uris in pick order.
     */
    public List<Uri> getSelectedItemsUris() {
        List<Uri> selectedUris = new ArrayList<>();
        for (Integer i : selectedItems)
            selectedUris.add(mUris.get(i));

        return selectedUris;
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater
                .inflate(R.layout.library_image, parent, false);

        // Any viewType other than the four constants falls back to a plain image holder.
        switch (viewType) {
            case REGULAR_IMAGE:
                return new ImageViewHolder(mInflater.getContext(), view);
            case SELECTED_IMAGE:
                return new SelectedImageViewHolder(mInflater.getContext(), view);
            case REGULAR_VIDEO_AUDIO:
                return new VideoAudioViewHolder(mInflater.getContext(), view);
            case SELECTED_VIDEO_AUDIO:
                return new SelectedVideoAudioViewHolder(mInflater.getContext(), view);

            default:
                return new ImageViewHolder(mInflater.getContext(), view);
        }
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        //bind the viewholder according to its type
        switch (getItemViewType(position)) {
            case REGULAR_IMAGE:
                ((ImageViewHolder) holder).bindData(mUris.get(position));
                break;
            // indexOf gives the 0-based pick order, and the holder adds 1 for display.
            case SELECTED_IMAGE:
                ((SelectedImageViewHolder) holder).bindData(mUris.get(position)
                        , selectedItems.indexOf(position));
                break;
            case REGULAR_VIDEO_AUDIO:
                ((VideoAudioViewHolder) holder).bindData(mUris.get(position));
                break;
            case SELECTED_VIDEO_AUDIO:
                ((SelectedVideoAudioViewHolder) holder).bindData(mUris.get(position)
                        , selectedItems.indexOf(position));
                break;
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mUris.size();
    }

    /**
     * Returns the live list, not a copy, so changes made through it skip every notify call.
     */
    public LinkedList<Integer> getSelectedItems() {
        return selectedItems;
    }

    // ImageViewHolder stores and recycles views as they are scrolled off screen
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        Context context;

        ImageViewHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
            imageView = itemView.findViewById(R.id.image_item);
        }

        public void bindData(Uri uri) {
            Glide.with(context).load(uri)
                    .apply(new RequestOptions().centerCrop()
                            .placeholder(R.drawable.default_profile_image))
                    .into(imageView);

        }
    }

    public class SelectedImageViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        Context context;
        TextView selectedIndicator;

        SelectedImageViewHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
            selectedIndicator = itemView.findViewById(R.id.selected_item_icon);
            imageView = itemView.findViewById(R.id.image_item);
            // The background drawable set at creation marks the tile as selected. The unselected
            // holders never set it.
            imageView.setBackgroundResource(R.drawable.image_selected_library);
        }

        public void bindData(Uri uri) {
            Glide.with(context).load(uri)
                    .apply(new RequestOptions().centerCrop()
                            .placeholder(R.drawable.default_profile_image))
                    .into(imageView);
        }

        public void bindData(Uri uri, Integer selectedItemPos) {
            bindData(uri);
            // Without multi-post at most one item is selected, so the order number is hidden.
            if (LibraryGridViewAdapter.this.multiPostEnabled) {
                selectedIndicator.setVisibility(View.VISIBLE);
                selectedIndicator.setText(String.valueOf(selectedItemPos + 1));
            } else {
                selectedIndicator.setVisibility(View.GONE);
            }
        }
    }

    public class SelectedVideoAudioViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        Context context;
        TextView videoLengthLabel;
        TextView selectedIndicator;

        SelectedVideoAudioViewHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
            imageView = itemView.findViewById(R.id.image_item);
            imageView.setBackgroundResource(R.drawable.image_selected_library);
            videoLengthLabel = itemView.findViewById(R.id.time_card);

            selectedIndicator = itemView.findViewById(R.id.selected_item_icon);

        }

        public void bindData(Uri uri) {
            Glide.with(context).load(uri)
                    .apply(new RequestOptions().centerCrop()
                            .placeholder(R.drawable.audio))
                    .into(imageView);

            // The duration is read on the calling thread during binding. A file with no duration
            // metadata shows 0:00.
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            // setDataSource throws IllegalArgumentException when the Uri cannot be read, and this
            // method does not catch it.
            mmr.setDataSource(context, uri);
            String durationMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long length = durationMs == null ? 0 : Long.parseLong(durationMs);
            try { mmr.release(); } catch (java.io.IOException ignored) { } // declared since SDK 33, never thrown by a local file

            // Example: 125000 ms gives 2 minutes and 125 − 120 = 5 seconds, shown as "2:05".
            // Minutes are not capped at 59, so 3725000 ms shows "62:05".
            String duration = String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(length),
                    TimeUnit.MILLISECONDS.toSeconds(length)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(length)));
            videoLengthLabel.setText(duration);
        }

        public void bindData(Uri uri, Integer selectedItemPos) {
            bindData(uri);
            if (LibraryGridViewAdapter.this.multiPostEnabled) {
                selectedIndicator.setVisibility(View.VISIBLE);
                selectedIndicator.setText(String.valueOf(selectedItemPos + 1));
            } else {
                selectedIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An unselected video or audio tile gets the same thumbnail and duration label as the selected
     * form, without the selected background or the order number.
     */
    public class VideoAudioViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        Context context;
        TextView videoLengthLabel;

        VideoAudioViewHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
            imageView = itemView.findViewById(R.id.image_item);
            videoLengthLabel = itemView.findViewById(R.id.time_card);
        }

        public void bindData(Uri uri) {
            Glide.with(context).load(uri)
                    .apply(new RequestOptions().centerCrop().placeholder(
                            R.drawable.audio))
                    .into(imageView);

            // Reads and formats the duration the same way SelectedVideoAudioViewHolder.bindData
            // does.
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(context, uri);
            String durationMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long length = durationMs == null ? 0 : Long.parseLong(durationMs);
            try { mmr.release(); } catch (java.io.IOException ignored) { } // declared since SDK 33, never thrown by a local file

            String duration = String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(length),
                    TimeUnit.MILLISECONDS.toSeconds(length)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(length)));
            videoLengthLabel.setText(duration);
        }
    }
}
