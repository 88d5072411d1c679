/*
 * Shows a list of user ids as rows, fetching each user's profile asynchronously when its row is
 * bound. The adapter can replace its list, append to it or remove one entry. Appending and removal
 * report the exact positions changed, so RecyclerView updates only those rows. Each holder stores
 * its bound id as the item view's tag and ignores answers for any other id.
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
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.util.onSucFail;

import java.util.ArrayList;
import java.util.List;

public class UserSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The positions in this list are the adapter positions, which the insert and remove
     * notifications below rely on.
     */
    public List<String> userIds = new ArrayList<>();

    public UserSearchAdapter() {}

    public void updateData(List<String> newData) {
        // Stores the caller's list object itself, and addData and removeItem later change that
        // same object.
        userIds = newData;
        notifyDataSetChanged();
    }

    public void addData(List<String> newData) {
        this.userIds.addAll(newData);
        // The start index is taken after appending: with 5 ids and 3 added, size becomes 8 and the
        // new range starts at 8 - 3 = 5, count 3.
        notifyItemRangeInserted(userIds.size() - newData.size(), newData.size());
    }

    /**
     * Removes an item from the AdapterSet
     *
     * @param position The position of the item to remove
     */
    public void removeItem(Integer position) {
        // The cast selects remove(int index); remove(Object) would search a list of Strings for an
        // Integer and remove nothing. An index out of range throws IndexOutOfBoundsException.
        userIds.remove((int) position);
        notifyItemRemoved(position);
    }

    /**
     * Removes an item from the AdapterSet
     *
     * @param objectId The user id of the item to remove
     */
    public void removeItem(String objectId) {
        // indexOf finds only the first matching id; an id that is not there gives -1, which the
        // index removal rejects with IndexOutOfBoundsException.
        removeItem(userIds.indexOf(objectId));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_view_item, parent, false);
        return new UserViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UserViewHolder userViewHolder = (UserViewHolder) holder;
        // The holder receives the id at this position and fills its row once the fetch answers.
        userViewHolder.bindData(userIds.get(position));
    }

    @Override
    public int getItemCount() {
        return userIds.size();
    }

    /**
     * Caches the row's views at creation, and on each binding fills them from a fetched user.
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
            nameDisplay =itemView.findViewById(R.id.name_display);
            verifiedIcon = itemView.findViewById(R.id.verified);
        }

        public void bindData(String userId) {
            // An answer for a user this row no longer shows is dropped.
            itemView.setTag(userId);
            User.getUser(userId, new onSucFail<User, Exception>() {
                @Override
                public void Success(User user) {
                    if (!userId.equals(itemView.getTag())) return;
                    // A null user leaves the row's earlier contents in place.
                    if (user != null) {
                        // Load the profile picture, keyed by its hash so changes are picked up
                        Glide.with(context)
                                .load(user.getProfileImageRefrence())
                                .apply(new RequestOptions().placeholder(R.drawable.default_profile_image))
                                .signature(new ObjectKey(user.getProfilePictureHash()))
                                .into(profileImage);
                        // A username of "sam", for example, is shown as "@sam".
                        usernameDisplay.setText("@" + user.getUsername());
                        // Joins the names with one space, so "Sam" and "Lee" give "Sam Lee".
                        nameDisplay.setText(user.getFirstName() + " " + user.getLastName());
                        // Set in both cases because holders are reused, so a row that once showed
                        // a certified user must hide the icon again.
                        verifiedIcon.setVisibility(user.isCertified() ? View.VISIBLE : View.GONE);
                    }
                }

                @Override
                public void Failure(Exception error) {
                    // Only logs the failure, and the row keeps what it showed before.
                    Log.d(TAG, "Unable to load User", error);
                }
            });
        }
    }
}
