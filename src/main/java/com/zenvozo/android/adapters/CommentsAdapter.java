/*
 * Displays comments as rows with their text, relative time, author name and profile picture. The
 * adapter owns its comment list: showComments replaces the contents and addComment puts a new
 * comment at the top, and both notify RecyclerView. Author details are fetched for each row
 * through User.getUser. Each row carries its comment as a tag so that a late answer for a recycled
 * row is ignored.
 */
package com.zenvozo.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.zenvozo.android.R;
import com.zenvozo.android.models.comment.Comment;
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.util.NumberFormat;
import com.zenvozo.android.util.onSucFail;

import java.util.ArrayList;
import java.util.List;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {

    /**
     * This list is never replaced. showComments copies into it, so later changes to the caller's
     * list have no effect here.
     */
    private List<Comment> comments = new ArrayList<>();
    private final Context context;
    private LayoutInflater inflater;

    public void showComments(List<Comment> comments) {
        // Replaces every item and redraws all rows through notifyDataSetChanged, so no item
        // animations run.
        this.comments.clear();
        this.comments.addAll(comments);
        notifyDataSetChanged();
    }

    public void addComment(Comment comment) {
        // The newest comment goes to index 0, and notifyItemInserted(0) shifts the existing rows
        // down by one without rebinding them.
        this.comments.add(0, comment);
        notifyItemInserted(0);
    }

    public CommentsAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.item_user_comment, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        Comment comment = comments.get(position);
        // An answer for a comment this row no longer shows is dropped.
        viewHolder.itemView.setTag(comment);

        viewHolder.commentTextView.setText(comment.getContent());
        // getTimeAgo turns the creation time into relative text for display.
        viewHolder.timeTextView.setText(NumberFormat.getTimeAgo(comment.getCreatedAt()));
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // The author is fetched on every bind, so a row that scrolls back into view asks again.
        User.getUser(comment.getUserId(), new onSucFail<User, Exception>() {
            @Override
            public void Success(User user) {
                if (viewHolder.itemView.getTag() != comment) return;

                // A null user leaves the name and picture as they are.
                if (user != null) {
                    viewHolder.usernameDisplay.setText("@" + user.getUsername());
                    viewHolder.commentTextView.setText(comment.getContent());

                    // The signature keys Glide's cache on the profile picture hash. A new picture
                    // stored under the same reference is therefore loaded again instead of coming
                    // from the cache.
                    Glide.with(viewHolder.profileImageView.getContext())
                            .load(user.getProfileImageRefrence())
                            .signature(new ObjectKey(user.getProfilePictureHash()))
                            .apply(new RequestOptions().centerCrop().placeholder(R.drawable.default_profile_image))
                            .into(viewHolder.profileImageView);
                }
            }

            @Override
            public void Failure(Exception error) {

            }
        });
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Shadows RecyclerView.ViewHolder.itemView with the same view that is passed to the
         * constructor.
         */
        public View itemView;
        private TextView usernameDisplay;
        private TextView commentTextView;
        private TextView timeTextView;
        private PorterShapeImageView profileImageView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            usernameDisplay = itemView.findViewById(R.id.username_display);
            commentTextView = itemView.findViewById(R.id.content_display);
            timeTextView = itemView.findViewById(R.id.time_since_posted);
            profileImageView = itemView.findViewById(R.id.profile_image);
        }
    }
}
