/*
 * Backs a RecyclerView feed of posts, each wrapped in a PostFeed that holds either a loaded Post
 * or only a post id, and whose expand type also serves as the RecyclerView view type. Callers fill
 * the list with appendData, updateData or updateDataIds, then switch rows between the expanded
 * layout and a small layout through toggleShrinkExpand, whose notifyItemChanged calls make
 * RecyclerView rebind them. An expanded row is bound by BigViewHolder, which shows the author,
 * like and donation counts, a goal progress ring with a tooltip, and a like toggle; other rows are
 * bound by NormalViewHolder, which shows a thumbnail or text. Both holders fetch missing posts,
 * text and user state asynchronously and drop answers that arrive after the holder has been
 * rebound to another item.
 */
package com.zenvozo.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.Direction;
import at.grabner.circleprogress.TextMode;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.github.florent37.viewtooltip.ViewTooltip;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.zenvozo.android.R;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.models.like.Like;
import com.zenvozo.android.models.post.Post;
import com.zenvozo.android.models.post.PostType;
import com.zenvozo.android.models.post.view.PostFeed;
import com.zenvozo.android.models.user.Donation;
import com.zenvozo.android.models.user.Follow;
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.util.onSucFail;
import com.qhutch.elevationimageview.ElevationImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FeedViewExpanderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "Feed View Adapter";
    /**
     * May stay null; both holders check for null before forwarding a click, so clicks are ignored
     * until a listener is set.
     */
    private FeedAdapterItemClickListener feedAdapterItemClickListener;
    /**
     * These values are both the PostFeed expand types and the view types returned by
     * getItemViewType, so EXPANDED_POST picks BigViewHolder and the other four each pick their own
     * small layout in onCreateViewHolder.
     */
    public static final int EXPANDED_POST = 0, IMAGE_VIEW_POST = 1, AUDIO_VIEW_POST = 2, VIDEO_VIEW_POST = 3, TEXT_VIEW_POST = 4;
    /**
     * Index in this list is the adapter position. Code that changes it directly must also call a
     * notify method, or RecyclerView's positions fall out of step with the data.
     */
    public List<PostFeed> postViews = new ArrayList<>();


    public void appendData(List<Post> post) {
        // The old size is the first new position. For example, with 10 rows and 5 posts appended,
        // rows 10 to 14 are reported as inserted and rows 0 to 9 are not rebound. An empty input
        // reports a range of zero.
        int prevSize = postViews.size();

        for (Post p : post) {
            postViews.add(new PostFeed(p));
        }

        notifyItemRangeInserted(prevSize,post.size());
    }

    public void updateData(List<Post> post) {
        // Replaces the whole list, so a full notifyDataSetChanged is needed instead of a range
        // notification.
        postViews.clear();

        for (Post p: post) {
            postViews.add(new PostFeed(p));
        }
        notifyDataSetChanged();
    }

    public void updateDataIds(List<String> postIds) {

        // Each row holds only an id here. The holders see a null post in bindData and fetch it
        // with Post.getPost.
        postViews.clear();

        for (String id: postIds) {
            postViews.add(new PostFeed(id));
        }
        notifyDataSetChanged();
    }

    public void expandItem(int position){
        // The same PostFeed object is changed in place, and the set call puts it back at its
        // index. notifyItemChanged is what makes RecyclerView ask getItemViewType again and rebind
        // the row with the expanded layout.
        PostFeed item = postViews.get(position);
        item.setExpandType(EXPANDED_POST);
        postViews.set(position, item);
        notifyItemChanged(position);
    }

    public void shrinkItem(int position){
        // The small type comes from PostFeed.setShrunkenExpandType, so the layout the row returns
        // to is decided by PostFeed.
        PostFeed item = postViews.get(position);
        item.setShrunkenExpandType();
        postViews.set(position, item);
        notifyItemChanged(position);
    }

    public void setFeedAdapterItemClickListener(FeedAdapterItemClickListener feedAdapterItemClickListener) {
        this.feedAdapterItemClickListener = feedAdapterItemClickListener;
    }

    /**
     * Gets the clicked view, the holder's adapter position, and the holder's Post, which is still
     * null while the post is being fetched.
     */
    public interface FeedAdapterItemClickListener {
        void itemClicked(View view, int adapterPosition, Post postClicked);
    }

    public void toggleShrinkExpand(int adapterPosition){
        // First shrinks every other expanded row, then expands the target. If the target is
        // already expanded, it stays expanded and only the other rows change.
        PostFeed itemToToggle = postViews.get(adapterPosition);
        for (PostFeed postFeed : postViews) {
            if (postFeed.getExpandType() == EXPANDED_POST){
                if (!postFeed.equals(itemToToggle)) {
                    // indexOf finds the first element equal to postFeed, which is the position to
                    // notify.
                    shrinkItem(postViews.indexOf(postFeed)); //it is already expanded. Need to shrink it
                }
            }
        }
        if (itemToToggle.getExpandType() != EXPANDED_POST){
            expandItem(adapterPosition);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // An unknown viewType falls through the switch and returns null.
        switch (viewType) {
            case EXPANDED_POST:
                // Create a new View
                View expandView = LayoutInflater.from(parent.getContext()).inflate(R.layout.expand_post_view, parent, false);
                BigViewHolder bigVH = new BigViewHolder(expandView,parent.getContext());
                // The tooltip view is inflated against the new row view but not attached to it. It
                // is created once for each holder and reused by each showPostProgressTooltip call.
                bigVH.inflateCustomView(((ViewGroup)expandView));

                return bigVH;
            case IMAGE_VIEW_POST:
                View smallImageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_view_post, parent, false);
                return new NormalViewHolder(smallImageView,parent.getContext());
            case AUDIO_VIEW_POST:
                View smallAudioView = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_view_post, parent, false);
                return new NormalViewHolder(smallAudioView,parent.getContext());
            case VIDEO_VIEW_POST:
                View smallVideoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_view_post, parent, false);
                return new NormalViewHolder(smallVideoView,parent.getContext());
            case TEXT_VIEW_POST:
                View smallTextView = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_view_post, parent, false);
                return new NormalViewHolder(smallTextView,parent.getContext());
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's own view type decides the cast. It matches because RecyclerView only hands
        // a holder to a position with the same view type.
        switch (holder.getItemViewType()) {
            case EXPANDED_POST:
                ((BigViewHolder) holder).bindData(postViews.get(position));
                break;
            case IMAGE_VIEW_POST:
                ((NormalViewHolder) holder).bindData(postViews.get(position));
                break;
            case AUDIO_VIEW_POST:
                ((NormalViewHolder) holder).bindData(postViews.get(position));
                break;
            case VIDEO_VIEW_POST:
                ((NormalViewHolder) holder).bindData(postViews.get(position));
                break;
            case TEXT_VIEW_POST:
                ((NormalViewHolder) holder).bindData(postViews.get(position));
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The item's expand type is the view type, so changing it with expandItem or shrinkItem
        // moves the row to a different holder class.
        return postViews.get(position).getExpandType();
    }

    @Override
    public int getItemCount() {
        return postViews.size();
    }

    /**
     * Binds an expanded row. boundItem records the PostFeed currently shown, and each async
     * callback compares its captured item with it so that answers for a previous binding do not
     * overwrite a recycled row.
     */
    final class BigViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ElevationImageView likeImageView, donationImageView;
        View likeClickable, donationClickable, infoClickable;
        TextView textPostContent, likeAmmount, donationAmount, userName, fullName, postProgressText;
        ImageView imageView;
        PorterShapeImageView profilePicture;
        CircleProgressView postProgress;
        RelativeLayout parentRelativeLayout;
        Button followButton;
        Context context;
        private Post post;
        private PostFeed boundItem;
        /**
         * Like state as last reported by the server check, flipped on each tap. It is null until
         * Like.didUserLikePost answers, and the like click listener is only attached once it has a
         * value.
         */
        private Boolean currentPostLiked;

        private TextView donationGoalDisplay, creditsNeededDisplay;
        /**
         * Tooltip content view created by inflateCustomView. It must be set before
         * showPostProgressTooltip runs, because that method reads its parent without a null check.
         */
        private View donatioView;

        public BigViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            textPostContent = itemView.findViewById(R.id.tv_expanded_text_post_content);
            imageView = itemView.findViewById(R.id.post_content_box);
            likeAmmount = itemView.findViewById(R.id.like_amount);
            donationAmount = itemView.findViewById(R.id.donation_amount);
            userName = itemView.findViewById(R.id.username_display);
            fullName = itemView.findViewById(R.id.name_display);
            profilePicture = itemView.findViewById(R.id.profile_image);
            likeImageView = itemView.findViewById(R.id.heart_icon);
            donationImageView = itemView.findViewById(R.id.donation_icon);
            parentRelativeLayout = itemView.findViewById(R.id.expand_post_view_parent);
            followButton = itemView.findViewById(R.id.follow_button);

            postProgress = itemView.findViewById(R.id.cp_donations);
            postProgressText = itemView.findViewById(R.id.donation_percentage);

            likeClickable = itemView.findViewById(R.id.like_clickable);
            donationClickable = itemView.findViewById(R.id.donation_clickable);
            infoClickable = itemView.findViewById(R.id.info_clickable);

            // likeClickable gets no listener here. Its listener is attached in loadPostData after
            // the like check returns, so taps before that do nothing.
            infoClickable.setOnClickListener(this);
            donationClickable.setOnClickListener(this);
            profilePicture.setOnClickListener(this);
            userName.setOnClickListener(this);
            fullName.setOnClickListener(this);
            donationImageView.setOnClickListener(this);
            parentRelativeLayout.setOnClickListener(this);
            followButton.setOnClickListener(this);
            donationAmount.setOnClickListener(this);
        }

        public void inflateCustomView(ViewGroup container){
            // attachToRoot is false, so the view has no parent until the tooltip library places
            // it.
            donatioView = LayoutInflater.from(container.getContext()).inflate(R.layout.item_donation_tooltip, container, false);
        }

        public void setToolTipText(String title, String description) {
            // Without the tooltip view there is nowhere to write the text, so the call is skipped.
            if (donatioView != null) {
                donationGoalDisplay = donatioView.findViewById(R.id.tool_tip_title);
                creditsNeededDisplay = donatioView.findViewById(R.id.tool_tip_description);

                donationGoalDisplay.setText(title);
                creditsNeededDisplay.setText(description);
            }
        }

        public void showPostProgressTooltip(Activity activity) {
            // A View can have only one parent. The tooltip view is detached from the previous
            // tooltip before it is handed to the new one, which allows repeated taps.
            if (donatioView.getParent() != null) {
                ((ViewGroup)donatioView.getParent()).removeView(donatioView);
            }
            // Anchored above the progress ring, it hides after 1000 ms or on tap.
            ViewTooltip
                    .on(activity, postProgress)
                    .autoHide(true, 1000)
                    .clickToHide(true)
                    .align(ViewTooltip.ALIGN.CENTER)
                    .position(ViewTooltip.Position.TOP)
                    .customView(donatioView)
                    .textColor(Color.WHITE)
                    .color(context.getResources().getColor(R.color.white))
                    .corner(10)
                    .arrowWidth(15)
                    .arrowHeight(15)
                    .distanceWithView(0)
                    .show();
        }

        public void bindData(PostFeed postFeed) {
            // Stored before any async call starts, so callbacks from an earlier bind see a
            // different item and return early.
            boundItem = postFeed;
            Post p = postFeed.getPost();
            // There are three paths: the post is already loaded, only its id is known and it is
            // fetched, or neither exists and the row is shown as unloadable.
            if (p != null ) {
                loadPostData(p);
            } else if (postFeed.getPostId() != null){
                Post.getPost(postFeed.getPostId(), new onSucFail<Post, Exception>() {
                    @Override
                    public void Failure(Exception e) {
                        if (boundItem != postFeed) return;
                        setPostUnloadable();
                        Log.d(TAG, "Unable to get post", e);
                    }

                    @Override
                    public void Success(Post p) {
                        if (boundItem != postFeed) return;
                        if (p != null) {
                            loadPostData(p);
                        } else {
                            setPostUnloadable();
                        }

                    }
                });
            } else {
                setPostUnloadable();
            }




        }

        private void setPostUnloadable() {
            // Resets the fields a previous binding may have filled, so a recycled row does not
            // show another post's image, counts or names.
            Glide.with(context).load(R.drawable.default_profile_image).into(imageView);
            likeAmmount.setText("0");
            donationAmount.setText("0");
            userName.setText("");
            fullName.setText("");
        }

        private void loadPostData(Post p) {
            // Kept for onClick, which passes it to the item click listener.
            this.post = p;
            // Captured so the callbacks below can tell whether this holder still shows the same
            // item.
            PostFeed item = boundItem;

            PostType.PostContentType postType = p.getPostType().getType();

            if (postType == PostType.PostContentType.IMAGE || postType == PostType.PostContentType.VIDEO) {
                loadPostImage(p);
            }

            if (p.getUser() != null) {
                loadUserInfo(p.getUser());
            }

            if (postType == PostType.PostContentType.TEXT) {
                loadTextPost(p);
            }

            // Negative like counts show as 0.
            likeAmmount.setText(String.valueOf(Math.max(0, p.getLikes())));
            // The shown donation amount is the stored amount divided by 10 with integer division.
            // For example, 125 shows as 12.
            donationAmount.setText(String.valueOf(p.getDonationAmount()/10));

            likeImageView.setElevation(6f);
            donationImageView.setElevation(6f);
            // Shows the like state carried by the post at once, and the server check below can
            // change it later.
            likeClickable.setActivated(p.isUsersLike());

            // The donation and like checks answer asynchronously. If this holder is rebound to
            // another post before they return, their answers are dropped.
            Donation.hasUserDonatedToPost(p.getId(), home_activity.cUser.getId(), new onSucFail<Boolean, Exception>() {
                @Override
                public void Failure(Exception e) {
                    Log.d(TAG, "unable to check to see if user has already donated", e);
                }

                @Override
                public void Success(Boolean userHasDonatedToPost) {
                    if (boundItem != item) return;
                    donationClickable.setActivated(userHasDonatedToPost);
                }
            });

            Like.didUserLikePost(p.getId(), new onSucFail<Boolean, Exception>() {
                @Override
                public void Failure(Exception e) {
                    Log.d(TAG, "Unable to check if this post is liked", e);
                }

                @Override
                public void Success(Boolean userHasLikedPost) {
                    if (boundItem != item) return;
                    likeClickable.setActivated(userHasLikedPost);
                    currentPostLiked = userHasLikedPost;

                    likeClickable.setOnClickListener(v -> {
                        // The new state is shown before the server call. A count of "7" becomes
                        // "6" when unliking and "8" when liking, and unliking never goes below 0.
                        likeClickable.setActivated(!currentPostLiked);

                        //for the sake of speed, the displayed count is just updated locally
                        //The changes will be saved on the server and we can check the progress again whenever it is needed
                        likeAmmount.setText(String.valueOf(currentPostLiked ? Math.max(0,  Integer.valueOf((String) likeAmmount.getText()) - 1):  Integer.valueOf((String) likeAmmount.getText()) + 1));

                        // toggleLike gets the state before the tap, which decides whether it likes
                        // or unlikes. The flag is flipped only after that call.
                        toggleLike(p.getId(), currentPostLiked);
                        currentPostLiked = !currentPostLiked;
                    });
                }
            });



            // With no donation goal the ring and its percent text are hidden. A like goal below
            // can still make them visible again.
            if (p.getDonationGoal() == null) {
                postProgress.setVisibility(View.INVISIBLE);
                postProgressText.setVisibility(View.INVISIBLE);
            } else {
                postProgress.setVisibility(View.VISIBLE);
                postProgressText.setVisibility(View.VISIBLE);
                postProgress.setMaxValue(1f);

                // At or above the goal the ring is full. Math.max keeps the credits needed at 0,
                // for example amount 150 and goal 120 give -3 before clamping.
                if (p.getDonationAmount() >= p.getDonationGoal()) {
                    postProgress.setValueAnimated(1f);
                    postProgressText.setText("100%");
                    setToolTipText("100% of the goal", String.valueOf(Math.max(0, (p.getDonationGoal() - p.getDonationAmount())/10)) + " credits needed");
                } else {
                    // Progress is a fraction of the goal, and the max value is set to 1. For
                    // example, amount 30 and goal 120 give 0.25 on the ring, "25%" as text, and
                    // (120 - 30) / 10 = 9 credits needed.
                    int progress = Math.round(((float)p.getDonationAmount() / (float)p.getDonationGoal()) * 100);
                    postProgress.setValueAnimated((float)p.getDonationAmount() / (float)p.getDonationGoal());
                    postProgressText.setText(progress + "%");
                    setToolTipText(progress + "% of the goal", String.valueOf(Math.max(0, (p.getDonationGoal() - p.getDonationAmount())/10)) + " credits needed");
                }

                postProgress.setDirection(Direction.CCW);
                postProgress.setBarColor(context.getResources().getColor(R.color.colorPrimary), context.getResources().getColor(R.color.colorPrimary));
                postProgress.setRimColor(context.getResources().getColor(R.color.grey));
                postProgress.setInnerContourColor(context.getResources().getColor(R.color.white));
                postProgress.setOuterContourColor(context.getResources().getColor(R.color.white));
                postProgress.setTextMode(TextMode.TEXT);
                postProgress.setRimWidth(3);
                postProgress.setBarWidth(5);
                // The ring's own text is emptied, so the percentage appears only in
                // postProgressText.
                postProgress.setText("");

                postProgress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPostProgressTooltip((Activity)context);
                    }
                });

            }

            // Runs after the donation block. When a post has both goals, the like goal's value,
            // text, tooltip and click listener overwrite the donation ones, and the ring keeps the
            // CCW direction set above.
            if (p.getLikeGoal() != null) {
                postProgress.setVisibility(View.VISIBLE);
                postProgressText.setVisibility(View.VISIBLE);
                postProgress.setMaxValue(1f);

                if (p.getLikes() >= p.getLikeGoal()) {
                    postProgress.setValueAnimated(1f);
                    postProgressText.setText("100%");
                    // At or past the goal, the likes needed are clamped to 0 instead of going
                    // negative.
                    setToolTipText("100% of the goal", String.valueOf(Math.max(0, (p.getLikeGoal() - p.getLikes()))) + " likes needed");
                } else {
                    // For example, 30 likes with a goal of 40 give 0.75 on the ring, "75%" as
                    // text, and 10 likes needed.
                    int progress = Math.round(((float)p.getLikes() / (float)p.getLikeGoal()) * 100);
                    postProgress.setValueAnimated((float)p.getLikes() / (float)p.getLikeGoal());
                    postProgressText.setText(progress + "%");
                    setToolTipText(progress + "% of the goal", String.valueOf(Math.max(0, (p.getLikeGoal() - p.getLikes()))) + " likes needed");
                }

                postProgress.setBarColor(context.getResources().getColor(R.color.colorPrimary), context.getResources().getColor(R.color.colorPrimary));
                postProgress.setRimColor(context.getResources().getColor(R.color.grey));
                postProgress.setInnerContourColor(context.getResources().getColor(R.color.white));
                postProgress.setOuterContourColor(context.getResources().getColor(R.color.white));
                postProgress.setTextMode(TextMode.TEXT);
                postProgress.setRimWidth(3);
                postProgress.setBarWidth(5);
                postProgress.setText("");

                postProgress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPostProgressTooltip((Activity)context);
                    }
                });

            }

        }

        private void toggleLike(String postId, Boolean currentPostLiked) {
            // false means the post was not liked before the tap, so it is liked now. true unlikes
            // it.
            if (!currentPostLiked) {
                Like.likePost(postId, new onSucFail<Void, Exception>() {
                    // Both callbacks are empty, so the state and count set by the click handler
                    // stay as they are whatever the server answers.
                    @Override
                    public void Failure(Exception e) {

                    }

                    @Override
                    public void Success(Void aVoid) {

                    }
                });
            } else {
                Like.unlikePost(postId, new onSucFail<Boolean, Exception>() {
                    @Override
                    public void Failure(Exception e) {

                    }

                    @Override
                    public void Success(Boolean aBoolean) {

                    }
                });
            }
        }

        private void loadTextPost(Post p) {
            PostFeed item = boundItem;
            // Text posts use a black background, set before the content arrives.
            parentRelativeLayout.setBackgroundColor(context.getResources().getColor(R.color.black));
            User.getJsonObjectFromPostContentRef(p.getPostContentRef(),
                    new onSucFail<JSONObject, Exception>() {
                        @Override
                        public void Failure(Exception e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void Success(JSONObject content) {
                            // Drops the answer if this holder has been rebound since the request
                            // was made.
                            if (boundItem != item) return;
                            try {
                                // Clears any blur left from an earlier binding, because the Paint
                                // belongs to the reused TextView.
                                textPostContent.getPaint().setMaskFilter(null);
                                textPostContent.setText(content.getString("text"));
                                // The text is blurred while the donation amount is below the goal.
                                // A missing "text" key throws in getString and is caught below.
                                if (shouldBlur(p.getDonationGoal(),
                                        p.getDonationAmount())) {
                                    applyBlurMaskFilter(textPostContent, BlurMaskFilter.Blur.NORMAL);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    });
        }

        private void loadUserInfo(User u) {
            String profileMD5Hash = u.getProfilePictureHash();
            PostFeed item = boundItem;

            // The profile hash is used as the Glide cache signature, so a changed picture with the
            // same reference is loaded again instead of being served from cache.
            Glide.with(context)
                    .load(u.getProfileImageRefrence())
                    .signature(new ObjectKey(profileMD5Hash))
                    .apply(
                            new RequestOptions()
                                    .centerCrop()
                                    .placeholder(R.drawable.default_profile_image))
                    .into(profilePicture);

            userName.setText(String.format("@%s", u.getUsername()));

            fullName.setText(String.format("%s %s", u.getFirstName(), u.getLastName()));




            Follow.iscUserFollowing(home_activity.cUser.getId(), u.getId(), new onSucFail<Boolean, Exception>() {
                @Override
                public void Failure(Exception e) {
                    Log.d(TAG, "Unable to check follows");
                }

                @Override
                public void Success(Boolean doesFollow) {
                    if (boundItem != item) return;
                    // The follow button is enabled only when the current user does not follow the
                    // author yet.
                    followButton.setEnabled(!doesFollow);
                }
            });
        }

        private void loadPostImage(Post p) {
            // The large thumbnail is used for image and video posts. Its cache signature is the
            // content hash, so changed content is loaded again.
            Glide.with(context)
                    .load(p.getLargeThumbImageReference())
                    .apply(
                            new RequestOptions()
                                    .centerCrop()
                                    .placeholder(R.drawable.default_profile_image)
                                    .signature(new ObjectKey(p.getContentMD5Hash()))

                    )
                    .into(imageView);
        }

        @Override
        public void onClick(View v)
        {
            if (feedAdapterItemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while a layout is pending,
                // and post is null until loadPostData has run.
                feedAdapterItemClickListener.itemClicked(v, getAdapterPosition(), post);
            }
        }

    }

    /**
     * Binds the small image, audio, video and text rows. It uses the same boundItem check as
     * BigViewHolder for its async answers, and only taps on the image go to the listener.
     */
    final class NormalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView textPostContent;
        ImageView imageView, typeBackground;
        RelativeLayout parentRelativeLayout;
        Context context;
        private Post post;
        private PostFeed boundItem;

        public NormalViewHolder(View itemView, Context context) {
            super(itemView);
            parentRelativeLayout = itemView.findViewById(R.id.rl_post_background);
            textPostContent = itemView.findViewById(R.id.tv_text_post_content);
            imageView = itemView.findViewById(R.id.post_content_box);
            this.context = context;
            imageView.setOnClickListener(this);
        }

        public void bindData(PostFeed viewModel) {
            boundItem = viewModel;

            // Uses the local post if there is one, otherwise fetches it by id, otherwise shows the
            // default image.
            if (viewModel.getPost() != null) { //if the post exists locally
                post = viewModel.getPost();
                // In this local path a thumbnail is loaded only when the post has an image
                // reference and its type name does not start with "TEXT".
                if (viewModel.getPost().getImageReference() != null) {
                    if (!viewModel.getPost().getPostType().toString().startsWith("TEXT")) {
                        //set icon to show that post is multi post
                        if (PostType.PostBlurType.THREE ==  post.getPostType().getBlurType() || PostType.PostBlurType.TWO ==  post.getPostType().getBlurType()) {
                            Drawable d = context.getResources().getDrawable(R.drawable.multi_post_icon);
                            ImageView icon = itemView.findViewById(R.id.image_type_icon);
                            icon.setImageDrawable(d);
                        }

                        Glide.with(context)
                                .load(viewModel.getPost().getSmallThumbImageReference())
                                .apply(
                                        new RequestOptions()
                                                .centerCrop()
                                                .placeholder(R.drawable.default_profile_image)
                                                .signature(new ObjectKey(viewModel.getPost().getContentMD5Hash()))
                                ).into(imageView);
                    }
                }

                // Types whose name starts with "TEXT" have their text content fetched and are
                // drawn on black, with the same clear-then-blur steps as
                // BigViewHolder.loadTextPost.
                if (viewModel.getPost().getPostType().toString().startsWith("TEXT")) {
                    parentRelativeLayout.setBackgroundColor(context.getResources().getColor(R.color.black));
                    User.getJsonObjectFromPostContentRef(viewModel.getPost().getPostContentRef(),
                            new onSucFail<JSONObject, Exception>() {
                        @Override
                        public void Failure(Exception e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void Success(JSONObject content) {
                            if (boundItem != viewModel) return;
                            try {
                                // Clears any blur left on the reused TextView before new text is
                                // set.
                                textPostContent.getPaint().setMaskFilter(null);
                                textPostContent.setText(content.getString("text"));
                                if (shouldBlur(viewModel.getPost().getDonationGoal(),
                                        viewModel.getPost().getDonationAmount())) {
                                    applyBlurMaskFilter(textPostContent, BlurMaskFilter.Blur.NORMAL);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    });
                }
            } else if (viewModel.getPostId() != null){ // if the post does not exist locally, load it from server
                Post.getPost(viewModel.getPostId(), new onSucFail<Post, Exception>() {
                    @Override
                    public void Failure(Exception e) {
                        // A late failure for an item this holder no longer shows is ignored, so it
                        // cannot replace the newer row's image.
                        if (boundItem != viewModel) return;
                        Glide.with(context).load(R.drawable.default_profile_image).into(imageView);
                        Log.d(TAG, "Unable to get post", e);
                    }

                    @Override
                    public void Success(Post sucObj) {
                        if (boundItem != viewModel) return;
                        // Stored for onClick before any display work. Unlike the local path, no
                        // image reference check is made before the thumbnail load.
                        post = sucObj;
                        if (!sucObj.getPostType().toString().startsWith("TEXT")) {
                            //set icon to show that post is multi post
                            if (PostType.PostBlurType.THREE ==  post.getPostType().getBlurType() || PostType.PostBlurType.TWO ==  post.getPostType().getBlurType()) {
                                Drawable d = context.getResources().getDrawable(R.drawable.multi_post_icon);
                                ImageView icon = itemView.findViewById(R.id.image_type_icon);
                                icon.setImageDrawable(d);
                            }

                            Glide.with(context)
                                    .load(sucObj.getSmallThumbImageReference())
                                    .apply(
                                            new RequestOptions()
                                                    .centerCrop()
                                                    .placeholder(R.drawable.default_profile_image)
                                                    .signature(new ObjectKey(sucObj.getContentMD5Hash()))
                                    ).into(imageView);
                        }

                        if (sucObj.getPostType().toString().startsWith("TEXT")) {
                            parentRelativeLayout.setBackgroundColor(context.getResources().getColor(R.color.black));
                            User.getJsonObjectFromPostContentRef(sucObj.getPostContentRef(),
                                    new onSucFail<JSONObject, Exception>() {
                                        @Override
                                        public void Failure(Exception e) {
                                            e.printStackTrace();
                                        }

                                        @Override
                                        public void Success(JSONObject content) {
                                            // Checked again because the text request finishes
                                            // later than the post fetch.
                                            if (boundItem != viewModel) return;
                                            try {
                                                textPostContent.getPaint().setMaskFilter(null);
                                                textPostContent.setText(content.getString("text"));
                                                if (shouldBlur(sucObj.getDonationGoal(),
                                                        sucObj.getDonationAmount())) {
                                                    applyBlurMaskFilter(textPostContent, BlurMaskFilter.Blur.NORMAL);
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }


                                        }
                                    });
                        }
                    }
                });
            } else {
                Glide.with(context).load(R.drawable.default_profile_image).into(imageView);
            }



        }

        @Override
        public void onClick(View v)
        {
            if (feedAdapterItemClickListener != null) {
                feedAdapterItemClickListener.itemClicked(v, getAdapterPosition(), post);
            }
        }
    }

    protected void applyBlurMaskFilter(TextView tv, BlurMaskFilter.Blur blurStyle) {
        // The blur radius grows with the text size. For example, 48 px text gives a radius of 8
        // px.
        float radius = tv.getTextSize() / 6f;
        BlurMaskFilter filter = new BlurMaskFilter(radius, blurStyle);
        // BlurMaskFilter is not drawn with hardware acceleration, so the view is switched to a
        // software layer before the filter is set.
        tv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        tv.getPaint().setMaskFilter(filter);
    }


    private boolean shouldBlur(float donationGoal, int donationAmount) {
        // Blurs only while the amount is strictly below the goal. For example, 50 of 100 is
        // blurred, and 100 of 100 is not.
        return donationAmount < donationGoal;
    }


    public interface OnClickListener {
        void onClick(View v, int position);
    }
}
