/*
 * Drives a RecyclerView of posts in which at most one row, the one at index expandedPost, uses the
 * full post_item layout and every other row uses the compact post_item_small layout. Callers fill
 * postList through the set, add and append methods, which send the matching RecyclerView
 * notifications. The updatePost methods re-read one post by id, swap it into the list and notify
 * with a PostUpdatePayload, so the expanded row refreshes only that part of itself. Each holder
 * tags its root view with the bound post id, and async callbacks compare against that tag so
 * answers for a post the recycled holder no longer shows are dropped. Taps from both holder types
 * go through onItemClicked to the DetailViewItemClickListener given at construction.
 */
package com.zenvozo.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.Direction;
import at.grabner.circleprogress.TextMode;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.github.florent37.viewtooltip.ViewTooltip;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.google.firebase.storage.StorageReference;
import com.zenvozo.android.R;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.models.comment.Comment;
import com.zenvozo.android.models.like.Like;
import com.zenvozo.android.models.post.Post;
import com.zenvozo.android.models.post.PostType;
import com.zenvozo.android.models.user.BankInfo;
import com.zenvozo.android.models.user.Donation;
import com.zenvozo.android.models.user.Follow;
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.util.onSucFail;
import com.zenvozo.android.views.SquareImageView;
import com.qhutch.elevationimageview.ElevationImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Two view types are served, chosen per position by getItemViewType from expandedPost, so changing
 * expandedPost and notifying the affected rows is what swaps a row between the compact and the
 * full layout.
 */
public class PostDetailViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "Detail View Adp";

    /**
     * View type for every row that is not expanded; its holder is ImageMainViewHolder.
     */
    public static final int SMALL_POST = 0;
    /**
     * View type for the single expanded row; its holder is the inner ViewHolder class.
     */
    public static final int EXPANDED_POST = 1;

    /**
     * Used for color lookups and as the Activity that showDonateTooltip anchors to, so the tooltip
     * only works when the adapter was built with an Activity context.
     */
    private Context mContext;
    /**
     * Handed to every DetailMultiPostAdapter created for multi-image posts.
     */
    private final FragmentManager fragmentManager;

    /**
     * Index into postList of the expanded row, or null when none is expanded. It must move with
     * its post whenever rows are inserted before it, which is why appendToBeggining shifts it;
     * rows added at the end leave it valid.
     */
    public Integer expandedPost = null;

    /**
     * May be null, in which case onItemClicked ignores taps.
     */
    private DetailViewItemClickListener detailViewItemClickListener;

    /**
     * The rows currently shown; every mutation here is followed by a RecyclerView notification so
     * the adapter and the view agree on positions.
     */
    List<Post> postList = new ArrayList<>();
    private boolean currentPostLiked;

    /**
     * Sent as a notifyItemChanged payload so onBindViewHolder updates one area of an expanded row
     * instead of rebinding it fully.
     */
    enum PostUpdatePayload {
        DONATION_AMOUNT_UPDATE,
        LIKE_AMOUNT_UPDATE,
        CONTENT_UPDATE,
        COMMENT_UPDATE;
    }

    /**
     * Clicking the expanded row collapses it; clicking any other row expands that one and
     * collapses the old one. Example: expandedPost is 3 and row 5 is clicked, so expandedPost
     * becomes 5 and rows 5 and 3 are notified; clicking 5 again sets it to null and row 5 is
     * notified twice.
     */
    public void toggleShrinkExpand(int itemClicked){
        // Saved before the change so the row that loses its expanded state is also notified and
        // rebuilt in the compact layout.
        Integer previousExpandedPost = expandedPost;

        // The Integer is unboxed for the comparison, so values are compared rather than object
        // identity; the null check must come first or the unboxing would throw.
        if(expandedPost != null && expandedPost == itemClicked){
            expandedPost = null;
        } else {
            expandedPost = itemClicked;
        }

        // Both notifications are needed because getItemViewType now answers differently for these
        // positions, and RecyclerView only rebuilds a holder for a position it was told changed.
        notifyItemChanged(itemClicked);

        if(previousExpandedPost != null) {
            notifyItemChanged(previousExpandedPost);
        }
    }

    // CONSTRUCTOR
    public PostDetailViewAdapter(@NonNull Context context, FragmentManager fragmentManager, DetailViewItemClickListener detailViewItemClickListener){
        // Kept as given; no copy or application context is taken.
        mContext = context;
        this.fragmentManager = fragmentManager;
        this.detailViewItemClickListener = detailViewItemClickListener;
    }


    /**
     * Copies the elements into the adapter's own list, so later changes to nList do not reach the
     * adapter, then rebinds every row.
     */
    public void setPostList(List<Post> nList) {
        postList.clear();
        postList.addAll(nList);
        notifyDataSetChanged();
    }

    public void addPost(Post post) {
        postList.add(post);
        // The count is read after the add, so it points at the new last index, e.g. 10 posts
        // become 11 and position 10 is announced.
        notifyItemInserted(PostDetailViewAdapter.this.getItemCount() - 1);
    }

    /**
     * Inserts the whole batch ahead of the existing posts. Every old row shifts down by
     * nList.size(), and expandedPost is shifted with them.
     */
    public void appendToBeggining(List<Post> nList) {
        postList.addAll(0, nList);
        if (expandedPost != null) expandedPost += nList.size();
        notifyItemRangeInserted(0, nList.size());
    }

    /**
     * The inserted range starts at the old size: with 10 posts and 3 new ones the size becomes 13
     * and positions 10 to 12 are announced. expandedPost needs no change because nothing before it
     * moved.
     */
    public void appendTotheEnd(List<Post> nList) {
        postList.addAll(nList);
        notifyItemRangeInserted(postList.size() - nList.size(), nList.size());
    }

    /**
     * Re-reads the post from the backend rather than patching the old object, then marks the row
     * for a like-only refresh. On failure the list and the row stay as they were.
     */
    public void updatePostLikes(final String postId, final Integer likeCount) {
        // get the post
        Post.getPostOnce(postId, new onSucFail<Post, Exception>() {
            @Override
            public void Success(Post post) {
                // set replaces an element without changing the list size, so the for-each iterator
                // stays valid while entries are swapped.
                for (Post cPost : postList) {
                    if (cPost.getId().equals(postId)) {
                        // The position is recomputed at callback time, since rows may have been
                        // inserted or removed while the read was in flight.
                        int index = postList.indexOf(cPost);
                        postList.set(index, post);
                        // The payload routes the bind to ViewHolder.updateLikeAmount; a compact
                        // row ignores it.
                        notifyItemChanged(index, PostUpdatePayload.LIKE_AMOUNT_UPDATE);
                    }
                }
            }

            @Override
            public void Failure(Exception e) { }
        });
    }

    /**
     * Same flow as updatePostLikes, but the payload asks the expanded row to refresh its comment
     * count and latest comments.
     */
    public void updatePostComments(final String postId) {
        // get the post
        Post.getPostOnce(postId, new onSucFail<Post, Exception>() {
            @Override
            public void Success(Post post) {
                for (Post cPost : postList) {
                    if (cPost.getId().equals(postId)) {
                        int index = postList.indexOf(cPost);
                        postList.set(index, post);
                        // Handled by ViewHolder.updateComments, which performs its own fresh read
                        // of the post.
                        notifyItemChanged(index, PostUpdatePayload.COMMENT_UPDATE);
                    }
                }
            }

            @Override
            public void Failure(Exception e) { }
        });
    }

    /**
     * Same flow as updatePostLikes, but the payload asks the expanded row to reload its image or
     * image pager.
     */
    public void updatePostContent(final String postId, final String url) {
        // get the post
        Post.getPostOnce(postId, new onSucFail<Post, Exception>() {
            @Override
            public void Success(Post post) {
                for (Post cPost : postList) {
                    if (cPost.getId().equals(postId)) {
                        int index = postList.indexOf(cPost);
                        postList.set(index, post);
                        // Handled by ViewHolder.updateContent.
                        notifyItemChanged(index, PostUpdatePayload.CONTENT_UPDATE);
                    }
                }
            }

            @Override
            public void Failure(Exception e) { }
        });
    }

    /**
     * Same flow as updatePostLikes, but the payload refreshes the donation figure, the donated
     * state and the goal progress of the expanded row.
     */
    public void updatePostDonationAmount(final String postId, final Integer newAmount) {
        // get the post
        Post.getPostOnce(postId, new onSucFail<Post, Exception>() {
            @Override
            public void Success(Post post) {
                for (Post cPost : postList) {
                    if (cPost.getId().equals(postId)) {
                        int index = postList.indexOf(cPost);
                        postList.set(index, post);
                        // Handled by ViewHolder.updateDonationAmount.
                        notifyItemChanged(index, PostUpdatePayload.DONATION_AMOUNT_UPDATE);
                    }
                }
            }

            @Override
            public void Failure(Exception e) { }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View itemView;

        switch (viewType) {
            case SMALL_POST:
                itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.post_item_small, viewGroup, false);
                return new ImageMainViewHolder(itemView);
            case EXPANDED_POST:
                itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.post_item, viewGroup, false);
                // The expanded holder also prepares its tooltip content view once at creation.
                ViewHolder holder = new ViewHolder(itemView);

                // Must run before setToolTipText or showDonateTooltip are used: the first does
                // nothing without this view and the second dereferences it.
                holder.inflateCustomView((ViewGroup) itemView);

                return holder;
            default:
                return null;
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Delegates with an empty payload list, which takes the full-bind path of the overload
        // below.
        onBindViewHolder(holder, position, new ArrayList<Object>());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position,
                                 @NonNull List<Object> payloads) {
        // A non-empty list comes from the updatePost methods. RecyclerView may merge several
        // payloads for one row, so each is handled in turn, and only the expanded holder reacts
        // because the compact layout shows none of these values.
        if (!payloads.isEmpty()) {
            for (Object o : payloads) {
                if (o instanceof PostUpdatePayload) {
                    switch ((PostUpdatePayload) o) {
                        case COMMENT_UPDATE:
                            if (holder instanceof ViewHolder) {
                                ViewHolder cHolder = (ViewHolder) holder;
                                // The id is read from the list at bind time, so the holder fetches
                                // the post now at this position.
                                cHolder.updateComments(postList.get(position).getId());
                            }
                            break;
                        case CONTENT_UPDATE:
                            if (holder instanceof ViewHolder) {
                                ViewHolder cHolder = (ViewHolder) holder;
                                cHolder.updateContent(postList.get(position).getId());
                            }
                            break;
                        case DONATION_AMOUNT_UPDATE:
                            if (holder instanceof ViewHolder) {
                                ViewHolder cHolder = (ViewHolder) holder;
                                cHolder.updateDonationAmount(postList.get(position).getId());
                            }
                            break;
                        case LIKE_AMOUNT_UPDATE:
                            if (holder instanceof ViewHolder) {
                                ViewHolder cHolder = (ViewHolder) holder;
                                cHolder.updateLikeAmount(postList.get(position).getId());
                            }
                            break;
                        default:
                            // do nothing
                    }
                }
            }
            // Returning here skips the full rebind, so views not covered by the payload keep what
            // they show.
            return;
        }
        // now when nothing to update everything will work as it used to :)

        int itemType = holder.getItemViewType();

        switch (itemType) {
            case SMALL_POST:
                ((ImageMainViewHolder) holder).bindData(postList.get(position));
                break;
            case EXPANDED_POST:
                ((ViewHolder) holder).bindData(postList.get(position));
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with expandedPost 4, position 4 gets EXPANDED_POST and every other position
        // SMALL_POST; with null, every row is small.
        return expandedPost != null && position == expandedPost ? EXPANDED_POST : SMALL_POST;
    }

    @Override
    public int getItemCount() {
        return postList.size();
    }

    /**
     * The position is looked up when the tap happens, not when the row was bound, so it stays
     * right after inserts; indexOf gives -1 if the post is no longer in the list.
     */
    public void onItemClicked(View v, RecyclerView.ViewHolder viewHolder, Post post) {
        if (detailViewItemClickListener != null)
            detailViewItemClickListener.itemClicked(v, viewHolder,
                    postList.indexOf(post), post);
    }

    /**
     * isLiked is the state before the tap: false sends a like and true sends an unlike. Both
     * results are ignored, so the count already changed on screen stays as it is whatever the
     * outcome.
     */
    private void toggleLike(String postId, Boolean isLiked) {
        if (!isLiked) {
            Like.likePost(postId, new onSucFail<Void, Exception>() {
                @Override
                public void Success(Void aVoid) {
                }

                @Override
                public void Failure(Exception e) {
                }
            });
        } else {
            Like.unlikePost(postId, new onSucFail<Boolean, Exception>() {
                @Override
                public void Success(Boolean aBoolean) {
                }

                @Override
                public void Failure(Exception e) {
                }
            });
        }
    }



    protected void applyBlurMaskFilter(TextView tv, BlurMaskFilter.Blur blurStyle) {
        // The blur radius grows with the text, e.g. 48px text gives an 8px blur.
        float radius = tv.getTextSize() / 6;
        BlurMaskFilter maskFilter = new BlurMaskFilter(radius, blurStyle);

        // BlurMaskFilter is only drawn with software rendering, so the view is moved to a software
        // layer before the filter is set on its paint.
        tv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        tv.getPaint().setMaskFilter(maskFilter);
    }

    /**
     * True while the donations are below the goal: goal 500 with 499 donated blurs, 500 does not.
     * The float parameter unboxes its argument, so a null goal throws there.
     */
    private boolean shouldBlur(float goal, int donationAmount) {

        return donationAmount < goal;

    }

    /**
     * Holder for the expanded post_item layout. It shows the content, counts, latest comments and
     * goal progress, and it refreshes parts of itself through the update methods, each of which
     * re-reads the post and checks the tag before touching views.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView description;
        public TextView donationAmount;
        public View clickableLikes;
        public TextView likes;
        public SquareImageView image;
        public View clickableDetails;
        public View clickableDonations;
        public EditText commentEditText;
        /**
         * Holds up to three latest comments through commentsAdapter.
         */
        public RecyclerView commentsRecyclerView;
        public ImageView playImageView;

        /**
         * Shows progress toward either the like goal or the donation goal; whichever of
         * updateLikeAmount and updateDonationAmount answers last sets it when a post has both.
         */
        public CircleProgressView postProgress;
        public TextView postProgressText;

        public ImageView sendImageView;
        public ImageView verifiedIcon;

        public ImageView blurImageView;
        public TextView contentTitle;
        public TextView comment;
        public TextView userName;
        public ImageView moreMenuImageView;
        public TextView timeTextView;
        public SurfaceView surfaceView;
        public SeekBar videoSeekBar;
        public FrameLayout videoFrameLayout;

        public PorterShapeImageView profileImage;
        /**
         * One adapter per holder, reused across binds; showComments replaces what it displays.
         */
        public CommentsAdapter commentsAdapter;

        public ElevationImageView donationIcon;
        private View itemView;

        private ViewPager viewPager;
        private TabLayout tabLayout;
        /**
         * Recreated on every bind or content refresh of a multi-image post.
         */
        private DetailMultiPostAdapter adapter;

        public TextView textPostDetailTxt;
        /**
         * Tooltip content inflated once in inflateCustomView and filled by setToolTipText; it is
         * moved between tooltip parents when shown.
         */
        private View donatioView;
        private TextView donationGoalDisplay;
        private TextView creditsNeededDisplay;
        /**
         * The current user's like state as this holder last knew it; set from the server check and
         * flipped on each like tap.
         */
        private boolean postLiked;
        public FrameLayout donateLayout;


        // CONSTRUCTOR
        public ViewHolder(@NonNull View itemView) {
            // All views are looked up once here; the bind and update methods only change their
            // content.
            super(itemView);

            this.itemView = itemView;

            image = itemView.findViewById(R.id.post_content_image);
            description = itemView.findViewById(R.id.description);
            donationAmount = itemView.findViewById(R.id.donation_amount);
            likes = itemView.findViewById(R.id.like_amount);
            contentTitle = itemView.findViewById(R.id.content_title);
            comment = itemView.findViewById(R.id.comment_text);
            userName = itemView.findViewById(R.id.username_display);
            profileImage = itemView.findViewById(R.id.profile_image);
            moreMenuImageView = itemView.findViewById(R.id.more_menu);
            playImageView = itemView.findViewById(R.id.iv_play);
            viewPager = itemView.findViewById(R.id.multiple_photos_vp);
            tabLayout = itemView.findViewById(R.id.multiple_photos_tl);
            surfaceView = itemView.findViewById(R.id.surface_video);
            timeTextView = itemView.findViewById(R.id.surface_video_time);
            videoSeekBar = itemView.findViewById(R.id.surface_video_sb);
            videoFrameLayout = itemView.findViewById(R.id.surface_video_fl);
            commentEditText = itemView.findViewById(R.id.edt_comment);
            sendImageView = itemView.findViewById(R.id.iv_send_comment);
            commentsRecyclerView = itemView.findViewById(R.id.comments_rcv);
            blurImageView = itemView.findViewById(R.id.blur_image);
            donateLayout = itemView.findViewById(R.id.donate_layout);
            verifiedIcon = itemView.findViewById(R.id.verified);

            // PROGRESS
            postProgress = itemView.findViewById(R.id.cp_donations);
            postProgressText = itemView.findViewById(R.id.donation_percentage);

            // TEXT
            textPostDetailTxt = itemView.findViewById(R.id.tv_detail_text_post_content);

            // CLICKABLE
            clickableDetails = itemView.findViewById(R.id.clickable_progress);
            clickableDonations = itemView.findViewById(R.id.clickable_donations);
            clickableLikes = itemView.findViewById(R.id.clickable_likes);

            // The seek bar is display-only: disabled so the user cannot drag it, and padding
            // removed so it lines up with the frame.
            videoSeekBar.setPadding(0, 0, 0, 0);
            videoSeekBar.setEnabled(false);

            // Built before the layout manager is set; it is attached to the RecyclerView only when
            // the post has comments.
            commentsAdapter = new CommentsAdapter(itemView.getContext());

            // The third argument turns on reverse layout, so items are laid out starting from the
            // bottom of the list.
            commentsRecyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(),
                    LinearLayoutManager.VERTICAL, true));

        }

        public void bindData(Post post) {
            // Answers that come back for a post this holder no longer shows are dropped.
            itemView.setTag(post.getId());
            // Blur types TWO and THREE are shown as a swipeable pager with dots; every other post
            // shows one image loaded by Glide.
            if (post.getPostType().getBlurType() == PostType.PostBlurType.THREE ||
                    PostType.PostBlurType.TWO == post.getPostType().getBlurType()) {
                viewPager.setVisibility(View.VISIBLE);
                image.setVisibility(View.GONE);
                List<StorageReference> storageReferenceList = new ArrayList<>();
                // Three references are always passed, one per page, whatever their values.
                storageReferenceList.add(post.getPostContentRef());
                storageReferenceList.add(post.getPost2ndContentRef());
                storageReferenceList.add(post.getPost3ndContentRef());
                adapter = new DetailMultiPostAdapter(fragmentManager, storageReferenceList);
                viewPager.setAdapter(adapter);
                // The true flag makes the tab dots refresh whenever the pager's adapter changes.
                tabLayout.setupWithViewPager(viewPager, true);

            } else {
                viewPager.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
                // The image reference is loaded with a placeholder while it is fetched.
                Glide.with(itemView.getContext())
                        .load(post.getImageReference())
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.ic_image_black_24dp)
                                .centerCrop()
                                .signature(new ObjectKey(post.getContentMD5Hash())))
                        .into(image);
            }

            // Taps on the pager, image, donation figure, user area, comment count, menu, send
            // button, progress ring and play button all go to onItemClicked; the listener tells
            // them apart by the view it receives.
            viewPager.setOnClickListener((v) -> {
                onItemClicked(v, this, post);
            });


            image.setOnClickListener((v) -> {
                onItemClicked(v, this, post);
            });

            // Cleared before the async goal refresh, so a recycled holder does not show the
            // previous post's progress in the meantime.
            postProgress.setValue(0);

            this.description.setText(post.getContent());

            // Hides the description when it is null or empty, and shows it otherwise.
            if (post.getContent() == null || post.getContent().equals("")) {
                this.description.setVisibility(View.GONE);
            } else {
                this.description.setVisibility(View.VISIBLE);
            }

            // Integer division by 10, e.g. 57 shows 5; this is only shown until
            // updateDonationAmount replaces it with the value from BankInfo.getBalanceConvertion.
            this.donationAmount.setText(String.valueOf(post.getDonationAmount() / 10));
            this.donationAmount.setOnClickListener((v) -> {
                onItemClicked(v, ViewHolder.this, post);
            });

            // Negative like counts are shown as 0.
            this.likes.setText(String.valueOf(Math.max(0, post.getLikes())));

            itemView.findViewById(R.id.user_clickable).setOnClickListener((v) -> {
                onItemClicked(v, this, post);
            });

            // With no comments the list is hidden and no request is made; otherwise the three
            // latest comments are requested.
            if (post.getNumComments() > 0) {
                commentsRecyclerView.setVisibility(View.VISIBLE);
                Comment.getLatestComments(post.getId(), null, 3, new onSucFail<List<Comment>, Exception>() {
                    @Override
                    public void Success(List<Comment> comments) {
                        // The tag check drops comments that arrive after this holder was rebound
                        // to another post.
                        if (!post.getId().equals(itemView.getTag())) return;

                        if (comments == null || comments.isEmpty()) return;

                        commentsAdapter.showComments(comments);
                    }

                    @Override
                    public void Failure(Exception e) {
                        Log.d(TAG, "Failed to get comments.");
                    }
                });

                // The adapter is attached right away; the comments fill in when the callback calls
                // showComments.
                commentsRecyclerView.setAdapter(commentsAdapter);

            } else {
                commentsRecyclerView.setVisibility(View.GONE);
            }

            // A maximum of 1 lets the below-goal branches pass a fraction, e.g. 30 likes of a 120
            // goal gives 0.25.
            postProgress.setMaxValue(1);
            postProgress.setDirection(Direction.CCW);
            // Same color for both ends of the bar, so it draws as a single color rather than a
            // gradient.
            postProgress.setBarColor(mContext.getResources().getColor(R.color.colorPrimary),
                    mContext.getResources().getColor(R.color.colorPrimary));
            postProgress.setRimColor(mContext.getResources().getColor(R.color.grey));
            postProgress.setInnerContourColor(mContext.getResources().getColor(R.color.white));
            postProgress.setOuterContourColor(mContext.getResources().getColor(R.color.white));
            postProgress.setTextMode(TextMode.TEXT);
            postProgress.setRimWidth(3);
            postProgress.setBarWidth(5);
            postProgress.setText("");

            // The progress tap area is shown only when the post has a donation goal or a like
            // goal.
            if (post.getDonationGoal() == null && post.getLikeGoal() == null) {
                clickableDetails.setVisibility(View.GONE);
            } else {
                clickableDetails.setVisibility(View.VISIBLE);
            }

            // on start set the like and donation amounts
            updateDonationAmount(post.getId());
            updateLikeAmount(post.getId());

            clickableDonations.setOnClickListener((v) -> {
                onItemClicked(v, ViewHolder.this, post);
            });

            clickableDetails.setOnClickListener((v) -> {
                onItemClicked(v, ViewHolder.this, post);
            });

            // A null title leaves the view's current text as it is.
            if (post.getTitle() != null) {
                this.contentTitle.setText(post.getTitle());
            }

            if (post.getCommentString() != null) {
                this.comment.setText(post.getCommentString());
            } else {
                // Shows 0 when the post has no comment string.
                this.comment.setText("0");
            }

            if (post.getUser() != null) {
                // The username is shown with an @ prefix, e.g. jane becomes @jane.
                this.userName.setText(String.format("@%s", post.getUser().getUsername()));
            }

            // The verified icon is shown for a certified user and hidden otherwise.
            if (post.getUser() != null && post.getUser().isCertified()){
                // The icon view is null-checked before it is used.
                if (verifiedIcon != null) {
                    verifiedIcon.setVisibility(View.VISIBLE);
                }
            } else if (verifiedIcon != null) {
                verifiedIcon.setVisibility(View.GONE);
            }

            if (post.getUser() != null) {
                // The hash is used as the cache signature, so a changed profile picture under the
                // same reference is fetched again rather than served from cache.
                Glide.with(itemView.getContext())
                        .load(post.getUser().getProfileImageRefrence())
                        .signature(new ObjectKey(post.getUser().getProfilePictureHash()))
                        .apply(new RequestOptions().placeholder(R.drawable.default_profile_image))
                        .into(this.profileImage);
            }

            this.comment.setOnClickListener((v) -> {
                onItemClicked(v, ViewHolder.this, post);
            });

            this.moreMenuImageView.setOnClickListener((v) -> {
                onItemClicked(v, ViewHolder.this, post);
            });


            this.sendImageView.setOnClickListener((v) -> {
                onItemClicked(v, ViewHolder.this, post);
            });
            postProgress.setOnClickListener(v -> {

                onItemClicked(v, ViewHolder.this, post);
            });


            // only non-image, non-text posts get a play button
            if (post.getPostType().getType().equals(PostType.PostContentType.IMAGE)
            || post.getPostType().getType().equals(PostType.PostContentType.TEXT)) {
                playImageView.setVisibility(View.GONE);

            } else {
                playImageView.setVisibility(View.VISIBLE);
                playImageView.setOnClickListener((v) -> {
                    onItemClicked(v, this, post);
                });
            }

            // set image to black, this way if it loads it loads.

            if (post.getPostType().toString().startsWith("TEXT")) {
                image.setColorFilter(itemView.getContext().getResources().getColor(R.color.black));
                User.getJsonObjectFromPostContentRef(post.getPostContentRef(),
                        new onSucFail<JSONObject, Exception>() {
                    @Override
                    public void Success(JSONObject jsonObject) {
                        // Checked first so text for a post this holder no longer shows is not
                        // written.
                        if (!post.getId().equals(itemView.getTag())) return;
                        try {
                            // The paint is reused across binds, so the blur from a previous post
                            // is cleared before the new text is set.
                            textPostDetailTxt.getPaint().setMaskFilter(null);
                            textPostDetailTxt.setText(jsonObject.getString("text"));
                            // The text is blurred while the donation amount is below the donation
                            // goal; any exception here, such as a missing field or a null goal, is
                            // only printed.
                            if (shouldBlur(post.getDonationGoal(), post.getDonationAmount())) {
                                applyBlurMaskFilter(textPostDetailTxt,
                                        BlurMaskFilter.Blur.NORMAL);
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void Failure(Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }

        /**
         * Re-reads the post, then refreshes the comment count and, when there are comments, asks
         * for the three latest; with none the list is hidden.
         */
        public void updateComments(String postId) {
            Post.getPostOnce(postId, new onSucFail<Post, Exception>() {
                @Override
                public void Success(Post post) {
                    // Drops the answer if the holder was rebound to another post while the read
                    // was in flight.
                    if (!postId.equals(itemView.getTag())) return;
                    if (post.getCommentString() != null) {
                        ViewHolder.this.comment.setText(post.getCommentString());
                    } else {
                        ViewHolder.this.comment.setText("0");
                    }

                    if (post.getNumComments() > 0) {
                        commentsRecyclerView.setVisibility(View.VISIBLE);
                        Comment.getLatestComments(post.getId(), null, 3, new onSucFail<List<Comment>, Exception>() {
                            @Override
                            public void Success(List<Comment> comments) {

                                if (comments == null || comments.isEmpty()) return;

                                commentsAdapter.showComments(comments);
                            }

                            @Override
                            public void Failure(Exception e) {
                                Log.d(TAG, "Failed to get comments.");
                            }
                        });

                        // Attached right away; the comments fill in when the inner callback
                        // answers.
                        commentsRecyclerView.setAdapter(commentsAdapter);

                    } else {
                        commentsRecyclerView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void Failure(Exception e) {}
            });
        }

        /**
         * Re-reads the post and rebuilds either the image pager or the single image, using the
         * same blur-type rule as bindData.
         */
        public void updateContent(String postId) {
            Post.getPostOnce(postId, new onSucFail<Post, Exception>() {
                @Override
                public void Success(Post post) {
                    if (!postId.equals(itemView.getTag())) return;
                    if (post.getPostType().getBlurType() == PostType.PostBlurType.THREE ||
                            PostType.PostBlurType.TWO == post.getPostType().getBlurType()) {
                        viewPager.setVisibility(View.VISIBLE);
                        image.setVisibility(View.GONE);
                        List<StorageReference> storageReferenceList = new ArrayList<>();
                        storageReferenceList.add(post.getPostContentRef());
                        storageReferenceList.add(post.getPost2ndContentRef());
                        storageReferenceList.add(post.getPost3ndContentRef());
                        adapter = new DetailMultiPostAdapter(fragmentManager, storageReferenceList);
                        // A new adapter is set so the pager reloads its pages from the fresh
                        // references.
                        viewPager.setAdapter(adapter);
                        tabLayout.setupWithViewPager(viewPager, true);

                    } else {
                        Glide.with(itemView.getContext())
                                .load(post.getImageReference())
                                .apply(new RequestOptions()
                                        .placeholder(R.drawable.ic_image_black_24dp)
                                        .centerCrop()
                                        .signature(new ObjectKey(post.getContentMD5Hash())))
                                .into(image);
                    }
                }
                @Override
                public void Failure(Exception e) {}
            });
        }

        /**
         * Re-reads the post to show its like count, then asks whether the current user liked it
         * and only then installs the like tap handler, followed by the like-goal progress.
         */
        public void updateLikeAmount(String postId) {
            Post.getPostOnce(postId, new onSucFail<Post, Exception>() {
                @Override
                public void Success(Post post) {
                    if (!postId.equals(itemView.getTag())) return;
                    // Negative counts are shown as 0.
                    ViewHolder.this.likes.setText(String.valueOf(Math.max(0, post.getLikes())));

                    Like.didUserLikePost(post.getId(), new onSucFail<Boolean, Exception>() {
                        @Override
                        public void Success(Boolean userHasLikedPost) {
                            // The second answer is checked against the tag as well, since the
                            // holder can be rebound between the two calls.
                            if (!postId.equals(itemView.getTag())) return;
                            // the Like button has been activated if the user has already liked the post
                            clickableLikes.setActivated(userHasLikedPost);
                            postLiked = userHasLikedPost;

                            // Installed anew on each check, replacing the previous handler, so it
                            // closes over the latest post and state.
                            clickableLikes.setOnClickListener((v) -> {
                                // The button and the count change before the backend answers.
                                // Example: 12 shown and not liked, a tap shows 13 and sends a
                                // like; a second tap shows 12 and sends an unlike. The count is
                                // parsed from the text on screen and never goes below 0 on an
                                // unlike.
                                clickableLikes.setActivated(!postLiked);

                                // update the shown like amount right away on click
                                ViewHolder.this.likes.setText(String.valueOf(
                                        postLiked ? Math.max(0, Integer.valueOf((String) ViewHolder.this.likes.getText())-1)
                                        : Integer.valueOf((String) ViewHolder.this.likes.getText())+1
                                ));

                                // Passes the state before the tap, so toggleLike chooses like or
                                // unlike; it is flipped only after this call.
                                PostDetailViewAdapter.this.toggleLike(post.getId(), postLiked);
                                postLiked = !postLiked;
                            });

                        }

                        @Override
                        public void Failure(Exception e) {
                            Log.d(TAG, "Unable to check if this post is liked", e);
                        }
                    });

                    // Only posts with a like goal update the progress. Example: 30 likes with a
                    // goal of 120 gives percent 25, progress 0.25, and the tooltip reads "25% of
                    // the goal" with "90 likes needed".
                    if (post.getLikeGoal() != null) {
                        //check if the like amount has met like goal
                        if (post.getLikes() >= post.getLikeGoal()) {
                            postProgress.setValueAnimated(post.getLikeGoal());
                            setToolTipText("100% of the goal",
                                    String.valueOf(Math.max(0, post.getLikeGoal()-post.getLikes()))
                                    + " likes needed");
                            postProgressText.setText("100%");


                        } else {
                            // The float cast avoids integer division, which would give 0 for any
                            // count below the goal.
                            int percent = Math.round(post.getLikes()
                                    / (float) post.getLikeGoal() * 100);

                            postProgress.setValueAnimated(post.getLikes() / (float) post.getLikeGoal());
                            postProgressText.setText(percent + "%");
                            setToolTipText(percent + "% of the goal",
                                    String.valueOf(Math.max(0, post.getLikeGoal()-post.getLikes()))
                                            + " likes needed");
                        }

                    }
                }
                @Override
                public void Failure(Exception e) {}
            });
        }

        /**
         * Re-reads the post to show the donation figure, asks whether the current user donated,
         * then updates the donation-goal progress and tooltip.
         */
        public void updateDonationAmount(String postId) {
            Post.getPostOnce(postId, new onSucFail<Post, Exception>() {
                @Override
                public void Success(Post post) {
                    // Drops the answer if the holder was rebound to another post while the read
                    // was in flight.
                    if (!postId.equals(itemView.getTag())) return;
                    ViewHolder.this.donationAmount.setText(
                            String.valueOf(BankInfo.getBalanceConvertion(post.getDonationAmount())));

                    // home_activity.cUser must already be set when this runs, because its id is
                    // read before the request is made.
                    Donation.hasUserDonatedToPost(post.getId(),
                            home_activity.cUser.getId(), new onSucFail<Boolean, Exception>() {
                        @Override
                        public void Success(Boolean userHasDonatedToPost) {
                            if (!postId.equals(itemView.getTag())) return;
                            // An activated donations area marks that the current user has donated
                            // to this post.
                            clickableDonations.setActivated(userHasDonatedToPost);
                        }

                        @Override
                        public void Failure(Exception e) {
                            Log.d(TAG, "unable to check to see if user has already donated", e);
                        }
                    });

                    // Only posts with a donation goal update the progress. Example: 450 donated
                    // against a goal of 1000 gives percent 45, progress 0.45, and (1000 - 450) /
                    // 10 = 55 credits needed.
                    if (post.getDonationGoal() != null) {
                        //check if the donation amount has met donation goal
                        if (post.getDonationAmount() >= post.getDonationGoal()) {
                            //when donation amount hits goal
                            //full circle with some weird text about 100% and reached this weird goal!
                            postProgress.setValueAnimated(post.getDonationGoal());
                            // At or above the goal the needed figure is clamped at 0 and the text
                            // shows 100%.
                            setToolTipText("100% of the goal",
                                    String.valueOf(Math.max(0,
                                            (post.getDonationGoal() - post.getDonationAmount())/10))
                                            + " credits needed");
                            postProgressText.setText("100%");
                        } else {
                            // else update goal with how many credits are needed to reach it
                            int percent = Math.round(post.getDonationAmount()
                                    / (float) post.getDonationGoal() * 100);
                            postProgress.setValueAnimated(post.getDonationAmount()
                                    / (float) post.getDonationGoal());

                            postProgressText.setText(percent + "%");

                            setToolTipText(percent + "% of the goal",
                                    String.valueOf(Math.max(0,
                                            (post.getDonationGoal() - post.getDonationAmount())/10))
                                            + " credits needed");
                        }
                    }
                }
                @Override
                public void Failure(Exception e) {}
            });
        }


        /**
         * Inflated without attaching it (attachToRoot false), so the view has no parent until a
         * tooltip takes it.
         */
        public void inflateCustomView(ViewGroup viewGroup) {
            donatioView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_donation_tooltip, viewGroup, false);

        }

        /**
         * Does nothing until inflateCustomView has run; the child views are looked up on each
         * call.
         */
        public void setToolTipText(String donGoal, String creditsNeeded) {

            if (donatioView != null) {
                donationGoalDisplay = donatioView.findViewById(R.id.tool_tip_title);
                creditsNeededDisplay = donatioView.findViewById(R.id.tool_tip_description);

                // The first string is the goal line, e.g. "45% of the goal", and the second the
                // remaining amount, e.g. "55 credits needed".
                donationGoalDisplay.setText(donGoal);
                creditsNeededDisplay.setText(creditsNeeded);
            }
        }


        /**
         * Shows the filled tooltip above the progress ring and hides it after 1000 ms or on tap.
         * mContext must be an Activity for the cast to succeed.
         */
        public void showDonateTooltip() {
            // A view can have only one parent, so it is detached from the previous tooltip before
            // being handed to a new one.
            if (donatioView.getParent() != null) {
                ((ViewGroup) donatioView.getParent()).removeView(donatioView);
            }

            ViewTooltip.on((Activity) mContext, postProgress)
                    .autoHide(true, 1000)
                    .clickToHide(true)
                    .align(ViewTooltip.ALIGN.CENTER)
                    .position(ViewTooltip.Position.TOP)
                    .customView(donatioView)
                    .textColor(Color.WHITE)
                    .color(mContext.getResources().getColor(R.color.white))
                    .corner(10)
                    .arrowWidth(15)
                    .arrowHeight(15)
                    .distanceWithView(0)
                    .show();

        }

    }

    /**
     * Holder for the compact post_item_small layout: image, title, user and a follow button whose
     * state is checked for the current user on every bind.
     */
    public class ImageMainViewHolder extends RecyclerView.ViewHolder {

        private View itemView;
        public TextView userName;
        public TextView contentTitle;
        public PorterShapeImageView profileImage;
        public SquareImageView image;
        public Button _follow;

        /**
         * Last known follow state of the current user toward the post's author, set by the follow
         * check or by a completed follow or unfollow.
         */
        private boolean iscuFollowing;

        // CONSTRUCTOR
        public ImageMainViewHolder(@NonNull View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.profileImage = itemView.findViewById(R.id.profile_image);
            this.image = itemView.findViewById(R.id.post_content_image);
            this.userName = itemView.findViewById(R.id.username_display);
            this.contentTitle = itemView.findViewById(R.id.content_title);
            this._follow = itemView.findViewById(R.id.follow_button);

        }

        /**
         * Loads the image and profile picture, wires taps to onItemClicked, then checks the follow
         * state and installs the follow button handler.
         */
        public void bindData(Post post) {
            // Answers that come back for a post this holder no longer shows are dropped.
            itemView.setTag(post.getId());
            Glide.with(itemView.getContext())
                    .load(post.getImageReference())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.ic_image_black_24dp)
                            .centerCrop()
                            .signature(new ObjectKey(post.getContentMD5Hash())))
                    .into(image);

            image.setOnClickListener((v) -> {
                onItemClicked(v, ImageMainViewHolder.this, post);
            });

            // Taps on the user area go to the listener with this holder and the bound post.
            itemView.findViewById(R.id.user_clickable).setOnClickListener((v) -> {
                onItemClicked(v, ImageMainViewHolder.this, post);
            });

            // A null title leaves the view's current text as it is.
            if (post.getTitle() != null) {
                this.contentTitle.setText(post.getTitle());
            }

            if (post.getUser() != null) {
                Glide.with(itemView.getContext())
                        .load(post.getUser().getProfileImageRefrence())
                        .signature(new ObjectKey(post.getUser().getProfilePictureHash()))
                        .apply(new RequestOptions().placeholder(R.drawable.default_profile_image))
                        .into(this.profileImage);
            }

            if (post.getUser() != null) {
                this.userName.setText(String.format("@%s", post.getUser().getUsername()));
            }

            // One callback for the initial check; it sets both the stored state and the button
            // text, and is dropped if the holder now shows another post.
            onSucFail<Boolean, Exception> followCallback = new onSucFail<Boolean, Exception>() {
                @Override
                public void Success(Boolean followValue) {
                    if (!post.getId().equals(itemView.getTag())) return;
                    iscuFollowing = followValue;
                    if (followValue) {
                        _follow.setText("Following");
                    } else {
                        _follow.setText("Follow");
                    }
                }
                @Override
                public void Failure(Exception e) {
                    Log.e(TAG, "Unable to see if user is following", e);
                }
            };

            // checks to see if current user is following

            Follow.iscUserFollowing(home_activity.cUser.getId(), post.getUserId(), followCallback);


            _follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The text flips right away; success confirms it and failure puts the old text
                    // back, each only if the holder still shows this post.
                    if (iscuFollowing){
                        _follow.setText("Follow");
                        Follow.unfollowUser(home_activity.cUser.getId(), post.getUserId(), new onSucFail<Boolean, Exception>() {
                            @Override
                            public void Success(Boolean aBoolean) {
                                if (!post.getId().equals(itemView.getTag())) return;
                                iscuFollowing = false;
                                _follow.setText("Follow");
                            }

                            @Override
                            public void Failure(Exception e) {
                                Log.e(TAG, "Unable to unfollow user", e);
                                // The error is logged before the tag check, so failures for a
                                // recycled holder are still logged but leave the button alone.
                                if (!post.getId().equals(itemView.getTag())) return;
                                _follow.setText("Following");
                            }
                        });
                    } else {
                        _follow.setText("Following");
                        // Follow takes the same steps as unfollow in reverse: show Following now,
                        // keep it and set the state on success, restore Follow on failure.
                        Follow.followUser(home_activity.cUser.getId(), post.getUserId(), new onSucFail<Void, Exception>() {
                            @Override
                            public void Success(Void aVoid) {
                                if (!post.getId().equals(itemView.getTag())) return;
                                iscuFollowing = true;
                                _follow.setText("Following");
                            }

                            @Override
                            public void Failure(Exception e) {
                                Log.e(TAG, "Unable to follow user", e);
                                if (!post.getId().equals(itemView.getTag())) return;
                                _follow.setText("Follow");
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Receives every tap from both holder types: the tapped view, its holder, the post's current
     * index (-1 if it is no longer in the list) and the post itself.
     */
    public interface DetailViewItemClickListener {
        void itemClicked(View v, RecyclerView.ViewHolder viewHolder,
                         int position, Post post);

    }
}
