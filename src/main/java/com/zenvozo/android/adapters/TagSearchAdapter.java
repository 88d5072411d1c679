/*
 * Shows a list of tag ids as rows, fetching each tag's name asynchronously when its row is bound.
 * updateTags swaps in a new list and refreshes every row, and all rows share one layout and holder
 * type.
 */
package com.zenvozo.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvozo.android.R;
import com.zenvozo.android.models.tag.Tag;
import com.zenvozo.android.util.onSucFail;

import java.util.ArrayList;
import java.util.List;

public class TagSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "Tag Search Adapter";
    /**
     * Starts empty, so the list shows no rows until updateTags is called.
     */
    private List<String> tagIds = new ArrayList<>();

    public void updateTags(List<String> tagIds) {
        // Stores the caller's list object itself rather than a copy.
        this.tagIds = tagIds;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_view_item, parent, false);
        return new TagViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates TagViewHolder.
        TagViewHolder tagViewHolder = (TagViewHolder) holder;
        tagViewHolder.bindData(tagIds.get(position));
    }

    @Override
    public int getItemCount() {
        return tagIds.size();
    }

    private class TagViewHolder extends RecyclerView.ViewHolder {
        TextView tagNameView;

        public TagViewHolder(View view, Context context) {
            super(view);
            tagNameView = view.findViewById(R.id.tag_name_display);
        }

        public void bindData(String tagId) {
            // The callback writes to this holder's text view whenever the answer arrives.
            Tag.getTag(tagId, new onSucFail<Tag, Exception>() {
                @Override
                public void Success(Tag tag) {
                    tagNameView.setText(tag.getName());
                }

                @Override
                public void Failure(Exception error) {
                    Log.d(TAG, "Unable to load Tag Name");
                    // On failure the row shows the loading string resource in place of a name.
                    tagNameView.setText(R.string.loading);
                }
            });
        }
    }
}
