/*
 * Lays out search results of several kinds, users and tags among them, as rows of one RecyclerView
 * list. Results arrive grouped by result type and are flattened into searchData, a list of type
 * and id pairs in display order. getItemViewType turns a pair's type into a view-type constant,
 * onCreateViewHolder inflates the matching row layout and holder, and onBindViewHolder hands the
 * holder the id. The holder then fetches the user or tag asynchronously and fills its views when
 * the answer comes. Each holder keeps the id it last bound as its item view's tag, and answers for
 * any other id are ignored.
 */
package com.zenvozo.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.zenvozo.android.R;
import com.zenvozo.android.models.search.Search;
import com.zenvozo.android.models.tag.Tag;
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.util.onSucFail;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;

public class SearchViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The three constants need only differ from one another, since each value is handed back to
     * onCreateViewHolder and onBindViewHolder to choose a layout and holder.
     */
    private static final int POST_ITEM = 23; // Represents a List Item for a Post
    private static final int USER_ITEM = 94; // Represents a List Item for a User
    private static final int TAG_ITEM = 37; // Represents a List Item for a Tag

    /**
     * Adapter positions index straight into this list, so getItemCount, getItemViewType and
     * onBindViewHolder must all read the same list; updateData replaces it whole rather than
     * editing it.
     */
    public List<SearchViewItem> searchData = new ArrayList(); // List that holds the search Data

    public SearchViewAdapter() {}

    /**
     * Items follow the SortedMap's key order, and each group keeps its list order; if USER sorts
     * before TAG, {USER: [u1, u2], TAG: [t1]} becomes [USER u1, USER u2, TAG t1].
     */
    public void updateData(SortedMap<Search.ResultType, List<String>> sortedMap) {
        searchData = convertToSearchViewItems(sortedMap);
        // A full refresh makes RecyclerView rebind every visible row, because no finer change
        // positions are known here.
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list object itself, so later changes the caller makes to that list show
     * up in this adapter.
     */
    public void updateData(List<SearchViewItem> sortedData) {
        searchData = sortedData;
        notifyDataSetChanged();
    }

    /**
     * Builds one item per id, all of the given type, in the order of ids, and replaces the whole
     * list with them.
     */
    public void updateData(Search.ResultType resultType, List<String > ids) {
        List<SearchViewItem> tmp = new ArrayList<>();
        for(String id : ids) {
            tmp.add(new SearchViewItem(resultType, id));
        }
        searchData = tmp;
    }

    private List<SearchViewItem> convertToSearchViewItems(SortedMap<Search.ResultType, List<String>> sortedMap) {
        List<SearchViewItem> sortedItems = new ArrayList<>();
        for (Search.ResultType type : sortedMap.keySet()) {
            // A key mapped to null throws NullPointerException here, while an empty list adds no
            // items.
            for (String id : Objects.requireNonNull(sortedMap.get(type))) {
                sortedItems.add(new SearchViewItem(type, id));
            }
        }
        return sortedItems;
    }

    /**
     * Removes an item from the Search Data set
     * @param item Item to be removed
     */
    public void removeItem(SearchViewItem item) {
        // Removes the first item equal to the argument, as judged by SearchViewItem's equals, and
        // leaves the list unchanged when none matches.
        searchData.remove(item);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case POST_ITEM:
                break;
            case USER_ITEM:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_view_item, parent, false);
                return new UserViewHolder(view, parent.getContext());
            case TAG_ITEM:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_view_item, parent, false);
                return new TagViewHolder(view, parent.getContext());
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // This switch uses the same view type that created the holder, so each cast below matches
        // the holder class made for that type.
        switch (getItemViewType(position)) {
            case POST_ITEM:
                break;
            case USER_ITEM:
                UserViewHolder userViewHolder = (UserViewHolder) holder;
                userViewHolder.bindData(searchData.get(position).getContentId());
                break;
            case TAG_ITEM:
                TagViewHolder tagViewHolder = (TagViewHolder) holder;
                tagViewHolder.bindData(searchData.get(position).getContentId());
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        switch (searchData.get(position).getType()) {
            case POST:
                return POST_ITEM;
            case USER:
                return USER_ITEM;
            case TAG:
                return TAG_ITEM;
        }
        // For any other result type the base adapter's default view type of 0 is returned.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return searchData.size();
    }

    /**
     * Looks up the row's views once, when the holder is created, so that each rebinding only sets
     * values.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {
        private static final String TAG = "User View Holder";
        private ImageView profileImage;
        private TextView usernameDisplay;
        private TextView nameDisplay;
        private Context context;
        private ImageView verifiedIcon;

        public UserViewHolder(View itemView, Context context) {
            super(itemView);

            this.context = context;

            profileImage = itemView.findViewById(R.id.profile_image);
            usernameDisplay = itemView.findViewById(R.id.username_display);
            nameDisplay = itemView.findViewById(R.id.name_display);
            verifiedIcon = itemView.findViewById(R.id.verified);
        }

        /**
         * The user is fetched asynchronously, so by the time the callback runs this holder may
         * already be showing a different row; such an answer is dropped.
         */
        public void bindData(String userId) {
            itemView.setTag(userId);
            User.getUser(userId, new onSucFail<User, Exception>() {
                @Override
                public void Success(User user) {
                    // The check uses equals on the id strings, so if the same id is bound again,
                    // an answer from the earlier request is still accepted.
                    if (!userId.equals(itemView.getTag())) return;
                    // A null user leaves the row showing whatever it showed before.
                    if (user != null) {
                        // Load the profile picture, keyed by its hash so changes are picked up
                        Glide.with(context)
                                .load(user.getProfileImageRefrence())
                                .signature(new ObjectKey(user.getProfilePictureHash()))
                                .apply(new RequestOptions().placeholder(R.drawable.default_profile_image))
                                .into(profileImage);
                        // For example, a username of "sam" is shown as "@sam".
                        usernameDisplay.setText("@" + user.getUsername());
                        // First and last name are joined by one space, so "Sam" and "Lee" become
                        // "Sam Lee".
                        nameDisplay.setText(user.getFirstName() + " " + user.getLastName());
                        // Visibility is set in both cases because holders are reused; GONE also
                        // frees the icon's space in the layout.
                        verifiedIcon.setVisibility(user.isCertified() ? View.VISIBLE : View.GONE);
                    }
                }

                @Override
                public void Failure(Exception error) {
                    // Failure only logs, and the row keeps its earlier contents.
                    Log.d(TAG, "Unable to load User", error);
                }
            });
        }
    }

    /**
     * Works like UserViewHolder: the tag id is stored on the item view, and an answer for any
     * other id is dropped.
     */
    private class TagViewHolder extends RecyclerView.ViewHolder {
        private static final String TAG = "TAG View Holder";
        private TextView tagNameDisplay;
        private Context context;

        public TagViewHolder(View view, Context context) {
            super(view);
            this.context = context;
            tagNameDisplay = view.findViewById(R.id.tag_name_display);
        }

        public void bindData(String tagId) {
            itemView.setTag(tagId);
            Tag.getTag(tagId, new onSucFail<Tag, Exception>() {
                @Override
                public void Success(Tag tag) {
                    if (!tagId.equals(itemView.getTag())) return;
                    if (tag != null) {
                        tagNameDisplay.setText(tag.getName());
                    }
                }

                @Override
                public void Failure(Exception error) {
                    Log.d(TAG, "Unable to get tag", error);
                }
            });
        }
    }
}
