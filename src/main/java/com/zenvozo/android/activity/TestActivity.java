/*
 * Builds a three-column spanned grid whose items come from ItemsAdapter, which starts with 50
 * default PostFeed entries and can be refilled from a list of Post objects. Each entry's expand
 * type is also its view type. EXPANDED_POST inflates a large post card bound from the post and its
 * user, IMAGE_VIEW_POST inflates a text item showing its position, and any other value inflates an
 * image layout. Expanding, shrinking or toggling an entry changes its type and notifies the grid,
 * which then rebinds that position with a holder of the new type.
 */
package com.zenvozo.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.zenvozo.android.R;
import com.zenvozo.android.models.post.Post;
import com.zenvozo.android.models.post.view.PostFeed;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // display information
        setContentView(R.layout.activity_test);

        // Set up grid layout
        SpannedGridLayoutManager spannedGridLayoutManager = new SpannedGridLayoutManager(
                SpannedGridLayoutManager.Orientation.VERTICAL, 3);

        // Setup recycler view list for feed
        RecyclerView recyclerView = findViewById(R.id.list_items);
        spannedGridLayoutManager.setItemOrderIsStable(true);
        recyclerView.setLayoutManager(spannedGridLayoutManager);
        recyclerView.setAdapter(new ItemsAdapter());


    }

    private static final class ItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public static final String TAG = "Feed View Adapter";
        public static final int EXPANDED_POST = 0;
        public static final int IMAGE_VIEW_POST = 1;

        public List<PostFeed> postViews = new ArrayList<>();

        {
            // The instance initializer runs during construction, before the adapter is attached.
            // This matters because RecyclerView throws if setHasStableIds is called once the
            // adapter has observers.
            setHasStableIds(true);
            for (int i = 0; i < 50; i++) {
                postViews.add(new PostFeed());
            }
        }

        public ItemsAdapter() {

        }

        /**
         * Replaces all entries with one PostFeed per Post, in the given order; an empty list
         * leaves the grid empty.
         */
        public void updateData(List<Post> data) {
            notifyDataSetChanged();
            postViews.clear();
            for (Post post : data) {
                postViews.add(new PostFeed(post));
            }
        }

        /**
         * The PostFeed is changed in place, and notifyItemChanged makes the grid call
         * getItemViewType again. For example, position 4 set to EXPANDED_POST is redrawn with a
         * BigViewHolder. The position must be within the list, or List.get throws.
         */
        public void expandItem(int position) {
            PostFeed temp = postViews.get(position);
            temp.setExpandType(EXPANDED_POST);
            postViews.set(position, temp);
            notifyItemChanged(position);
        }

        public void shrinkItem(int position) {
            PostFeed temp = postViews.get(position);
            temp.setExpandType(IMAGE_VIEW_POST);
            postViews.set(position, temp);
            notifyItemChanged(position);
        }

        /**
         * Any type other than EXPANDED_POST, not just IMAGE_VIEW_POST, counts as shrunk and is
         * expanded here.
         */
        public void toggleShrinkExpand(int position) {
            if (postViews.get(position).getExpandType() == EXPANDED_POST) {
                shrinkItem(position);
            } else {
                expandItem(position);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            // viewType is the value that getItemViewType returned, which is the entry's expand
            // type.
            switch (viewType) {
                // big size
                case EXPANDED_POST:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expand_post_view, parent, false);
                    return new BigViewHolder(view, parent.getContext());
                // simple numbered item
                case IMAGE_VIEW_POST:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.test_item, parent, false);
                    return new ItemViewHolder(view);
                default:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_view_post, parent, false);
                    return new TestActivity.ItemsAdapter.NormalViewHolder(view, parent.getContext());
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // A holder's view type is the one it was created with, so each cast matches the holder
            // class chosen in onCreateViewHolder. Holders of any other type keep their inflated
            // layout and are not bound.
            switch (holder.getItemViewType()) {
                // bigger view
                case EXPANDED_POST:
                    ((BigViewHolder) holder).bindData(postViews.get(position));
                    break;

                case IMAGE_VIEW_POST:
                    TextView textView = (TextView) ((ItemViewHolder) holder).itemView;
                    // Concatenating with an empty string turns the position into text, so the
                    // tenth item shows "9".
                    textView.setText("" + position);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return postViews.get(position).getExpandType();
        }

        @Override
        public int getItemCount() {
            return postViews.size();
        }

        @Override
        public long getItemId(int i) {
            // With stable ids on, the id is simply the position, so position 3 always reports id 3
            // whatever entry it holds.
            return i;
        }

        private static final class ItemViewHolder extends RecyclerView.ViewHolder {
            ItemViewHolder(View view) {
                super(view);
            }
        }

        /**
         * Keeps the parent's Context so that bindData can start Glide requests with it.
         */
        final class BigViewHolder extends RecyclerView.ViewHolder {

            Context context;

            ImageView imageView;
            TextView likeAmmount, donationAmount, userName, fullName;
            CircleImageView profilePicture;


            public BigViewHolder(View itemView, Context c) {
                super(itemView);
                // bindings
                imageView = itemView.findViewById(R.id.post_content_box);
                likeAmmount = itemView.findViewById(R.id.like_amount);
                donationAmount = itemView.findViewById(R.id.donation_amount);
                userName = itemView.findViewById(R.id.username_display);
                fullName = itemView.findViewById(R.id.name_display);
                profilePicture = itemView.findViewById(R.id.profile_image);
                context = c;
            }

            public void bindData(PostFeed postFeed) {
                // Load images if needed.
                if (postFeed.getPost().getImageReference() != null) {
                    // The placeholder drawable shows until the image finishes loading.
                    Glide
                            .with(context)
                            .load(postFeed.getPost().getImageReference())
                            .apply(new RequestOptions().centerInside().placeholder(R.drawable.ic_image_black_24dp))
                            .into(imageView);
                }

                if (postFeed.getPost().getUser() != null) {
                    // The ObjectKey built from the profile picture hash becomes part of Glide's
                    // cache key, so a changed hash loads the picture again even when its reference
                    // is unchanged.
                    Glide
                            .with(context)
                            .load(postFeed.getPost().getUser().getProfileImageRefrence())
                            .signature(new ObjectKey(postFeed.getPost().getUser().getProfilePictureHash()))
                            .apply(new RequestOptions().centerInside().placeholder(R.drawable.ic_image_black_24dp))
                            .into(profilePicture);

                    userName.setText("@" + postFeed.getPost().getUser().getUsername());
                    fullName.setText(postFeed.getPost().getUser().getFirstName() + " " +
                            postFeed.getPost().getUser().getLastName());
                }

                // amounts
                likeAmmount.setText(String.valueOf(postFeed.getPost().getLikes()));
                donationAmount.setText(String.valueOf(postFeed.getPost().getDonationAmount() / 100));
            }


        }

        final class NormalViewHolder extends RecyclerView.ViewHolder {

            Context context;
            ImageView imageView;

            public NormalViewHolder(View itemView, Context c) {
                super(itemView);
                // bindings
                imageView = itemView.findViewById(R.id.post_content_box);

                context = c;
            }

            /**
             * When the entry has no post, the placeholder drawable itself is loaded into the image
             * view instead.
             */
            public void bindData(PostFeed postFeed) {
                // Load images if needed.
                if (postFeed.getPost() != null) {
                    Glide
                            .with(context)
                            .load(postFeed.getPost().getImageReference())
                            .apply(new RequestOptions().centerInside().placeholder(R.drawable.ic_image_black_24dp))
                            .into(imageView);
                } else {
                    Glide
                            .with(context)
                            .load(R.drawable.ic_image_black_24dp)
                            .into(imageView);
                }

            }
        }
    }
}
