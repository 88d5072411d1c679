/*
 * Shows a feed of activity notifications as a RecyclerView list, with one of five row layouts
 * chosen from each Activity's type. getItemViewType maps the type to an int, onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder casts the holder back and calls
 * its bindData. Each bindData resets the reused row, tags it with its Activity and starts
 * asynchronous user and, for most types, post lookups. Each callback writes to the row only if the
 * tag still names that Activity. Profile and post clicks go out through AdapterInterface, and
 * follow rows also read and toggle the follow state of the signed-in user held in
 * home_activity.cUser.
 */
package com.zenvozo.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.zenvozo.android.R;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.models.activity.Activity;
import com.zenvozo.android.models.post.Post;
import com.zenvozo.android.models.user.Follow;
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.util.CustomTypefaceSpan;
import com.zenvozo.android.util.NumberFormat;
import com.zenvozo.android.util.onSucFail;
import com.zenvozo.android.views.SquareImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no per-row state of its own: everything a row shows comes from activityList and the
 * lookups its holder starts in bindData.
 */
public class ActivityFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater inflater;
    /**
     * Positions handed out by RecyclerView index straight into this list, so getItemCount,
     * getItemViewType and onBindViewHolder all read it. Callers that change it directly, rather
     * than through updateData, must notify the adapter themselves.
     */
    public List<Activity> activityList = new ArrayList<>();

    public static final String TAG = "Activity Feed Adapter";
    /**
     * Receives user and post ids from row clicks; it is called from listeners that are set only
     * after a lookup succeeds.
     */
    private final AdapterInterface buttonListener;

    /**
     * Marks the int view-type parameter and return value as one of the ACTIVITY_TYPE values; it
     * declares no members and only labels them.
     */
    private @interface ActivityType {
    }

    /**
     * Values returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; they must stay distinct, and 0 is also what any unmatched type falls back
     * to.
     */
    public static final int ACTIVITY_TYPE_DEFAULT = 0;
    public static final int ACTIVITY_TYPE_FOLLOW = 1;
    public static final int ACTIVITY_TYPE_COMMENT = 2;
    public static final int ACTIVITY_TYPE_DONATION = 3;
    public static final int ACTIVITY_TYPE_LIKE = 4;


    /**
     * Row clicks report ids only; the receiver decides what opening a profile or post means.
     */
    public interface AdapterInterface {
        void profileClicked(String id);

        void postClicked(String id);
    }

    /**
     * The inflater is taken once from the given context and reused for every row created by
     * onCreateViewHolder.
     */
    public ActivityFeedAdapter(Context context, AdapterInterface buttonListener) {
        inflater = LayoutInflater.from(context);
        this.buttonListener = buttonListener;
    }

    /**
     * Appends rather than replaces, so 20 existing items plus 10 new ones give 30 rows and
     * duplicates are kept. notifyDataSetChanged then rebinds every visible row, which restarts
     * their lookups and notificationRead calls.
     */
    public void updateData(List<Activity> data) {

        activityList.addAll(data);
        notifyDataSetChanged();
    }


    /**
     * Any viewType not matched by a case, including ACTIVITY_TYPE_DEFAULT itself, gets the default
     * layout and DefaultViewHolder.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, @ActivityType int viewType) {
        View view;
        switch (viewType) {
            case ACTIVITY_TYPE_FOLLOW:
                view = inflater.inflate(R.layout.activity_follow_item, parent, false);
                return new FollowViewHolder(view);
            case ACTIVITY_TYPE_COMMENT:
                view = inflater.inflate(R.layout.activity_comment_item, parent, false);
                return new CommentViewHolder(view);
            case ACTIVITY_TYPE_DONATION:
                view = inflater.inflate(R.layout.activity_donation_item, parent, false);
                return new DonationViewHolder(view);
            case ACTIVITY_TYPE_LIKE:
                view = inflater.inflate(R.layout.activity_like_item, parent, false);
                return new LikeViewHolder(view);
            default:
                view = inflater.inflate(R.layout.activity_default_item, parent, false);
                return new DefaultViewHolder(view);
        }

    }

    /**
     * The casts depend on getItemViewType returning the same value here as when the holder was
     * created. RecyclerView only reuses a holder for items of the view type it was created with,
     * so each case receives its own holder class.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        switch (getItemViewType(position)) {
            case ACTIVITY_TYPE_COMMENT:
                CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
                commentViewHolder.bindData(activityList.get(position));
                break;

            case ACTIVITY_TYPE_DONATION:
                DonationViewHolder donationViewHolder = (DonationViewHolder) holder;
                donationViewHolder.bindData(activityList.get(position));
                break;
            case ACTIVITY_TYPE_LIKE:
                LikeViewHolder likeViewHolder = (LikeViewHolder) holder;
                likeViewHolder.bindData(activityList.get(position));
                break;
            case ACTIVITY_TYPE_FOLLOW:
                FollowViewHolder followViewHolder = (FollowViewHolder) holder;
                followViewHolder.bindData(activityList.get(position));
                break;
            default:
                DefaultViewHolder defaultViewHolder = (DefaultViewHolder) holder;
                defaultViewHolder.bindData(activityList.get(position));

                break;
        }
    }

    /**
     * Counts every appended item, duplicates included.
     */
    @Override
    public int getItemCount() {
        return activityList.size();
    }

    /**
     * getType() returns an enum, as the unqualified case labels show, and a null type would throw
     * NullPointerException at the switch. Any enum value other than the four listed maps to
     * ACTIVITY_TYPE_DEFAULT.
     */
    @Override
    public @ActivityType
    int getItemViewType(int position) {
        Activity activity = activityList.get(position);

        switch (activity.getType()) {


            case LIKE:
                return ACTIVITY_TYPE_LIKE;
            case FOLLOW:
                return ACTIVITY_TYPE_FOLLOW;
            case COMMENT:
                return ACTIVITY_TYPE_COMMENT;
            case DONATION:
                return ACTIVITY_TYPE_DONATION;
            default:
                return ACTIVITY_TYPE_DEFAULT;
        }
    }

    /**
     * Donation row: an avatar, a post thumbnail, the donor's handle and message, the time and an
     * unread dot. Unlike the comment, like and follow rows, it leaves the row background as the
     * layout sets it.
     */
    private class DonationViewHolder extends RecyclerView.ViewHolder {

        private PorterShapeImageView profileImage;
        private final SquareImageView postContentImage;
        private TextView _timeText, _nameText, dot;

        public DonationViewHolder(@NonNull View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.profile_image);
            postContentImage = itemView.findViewById(R.id.post_content_image);
            _timeText = itemView.findViewById(R.id._timeGage);
            _nameText = itemView.findViewById(R.id._user);
            // The unread marker, shown or hidden from getRead() on every bind.
            dot = itemView.findViewById(R.id.textView14);
        }

        public void bindData(Activity activity) {
            // A reused row drops what it showed for its previous item, and answers that come back
            // for an item this row no longer shows are dropped.
            itemView.setTag(activity);
            itemView.setOnClickListener(null);
            postContentImage.setOnClickListener(null);
            Glide.with(itemView).clear(postContentImage);
            Glide.with(itemView).clear(profileImage);
            _nameText.setText("");
            _timeText.setText("");
            // INVISIBLE rather than GONE keeps the dot's space, so read and unread rows lay out
            // their text at the same position.
            if (activity.getRead())
                dot.setVisibility(View.INVISIBLE);
            else dot.setVisibility(View.VISIBLE);

            // Runs on every bind, including rebinds after scrolling or updateData. The dot above
            // shows getRead() as it was before this call, and the empty Success leaves the row
            // unchanged.
            Activity.notificationRead(activity, new onSucFail<Void, Exception>() {
                @Override
                public void Success(Void sucObj) {

                }

                @Override
                public void Failure(Exception e) {
                    Log.e(TAG, "Unable to mark notification as read", e);
                }
            });

            // The answer may arrive after the row has been recycled for another item, which is why
            // the callback checks the tag before touching any view.
            Post.getPost(activity.getPostId(), new onSucFail<Post, Exception>() {
                @Override
                public void Success(Post post) {
                    // Compares by reference, so a rebind with a different Activity object drops
                    // this answer even if its fields are equal.
                    if (itemView.getTag() != activity) return;
                    // The thumbnail and its click target are set only when the post still exists
                    // and has an image reference. Otherwise the view stays cleared, and the row is
                    // only logged.
                    if (post != null && post.getImageReference() != null) {
                        Glide.with(itemView)
                                .load(post.getSmallThumbImageReference())
                                .apply(new RequestOptions()
                                        .placeholder(R.drawable.default_profile_image)
                                        .centerCrop())
                                .into(postContentImage);

                        // Captures this post, so a tap reports the id of the post that was
                        // actually loaded into the thumbnail.
                        postContentImage.setOnClickListener(view -> {
                            buttonListener.postClicked(post.getId());
                        });


                    } else Log.d(TAG, "Post doesn't exist anymore");
                }

                @Override
                public void Failure(Exception e) {
                    // On failure the thumbnail keeps the state bindData cleared it to and has no
                    // click listener.
                    Log.d(TAG, "Unable to load post", e);

                }
            });


            // Runs independently of the post lookup, so the two may answer in either order; each
            // fills only its own views.
            User.getUser(activity.getUserId(), new onSucFail<User, Exception>() {

                @Override
                public void Success(User sucObj) {
                    if (itemView.getTag() != activity) return;
                    // A missing user, or one with no profile image reference, leaves the name,
                    // time, avatar and row click as the bind cleared them.
                    if (sucObj != null && sucObj.getProfileImageRefrence() != null) {
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                buttonListener.profileClicked(sucObj.getId());
                            }
                        });

                        // The ObjectKey built from the picture hash is part of Glide's cache key.
                        // A new hash under the same reference forces a fresh load, while an
                        // unchanged hash can be served from cache.
                        Glide.with(itemView)
                                .load(sucObj.getProfileImageRefrence())
                                .apply(new RequestOptions()
                                        .placeholder(R.drawable.default_profile_image)
                                        .centerCrop())
                                .signature(new ObjectKey(sucObj.getProfilePictureHash()))
                                .into(profileImage);

                        // With content "50" this reads " just donated 50 credits to you ", 32
                        // characters with its leading and trailing spaces.
                        String content = " just donated " + activity.getContent() + " credits to you ";

                        // Time text is filled in only here, so a row whose user lookup fails or
                        // yields no profile image keeps the empty time set during bind.
                        _timeText.setText(NumberFormat.getTimeAgo(activity.getCreatedAt()) + "");
                        // The handle comes from the fetched user, not from the Activity, so it
                        // reflects the user's current username.
                        String uHandle = "@" + sucObj.getUsername();
                        Spannable spannable = new SpannableString(uHandle + content);

                        // Apply custom fonts to the spannable
                        Typeface regularFont = ResourcesCompat.getFont(itemView.getContext(), R.font.montserrat_regular);
                        Typeface boldFont = ResourcesCompat.getFont(itemView.getContext(), R.font.montserrat_bold);

                        // Bold covers only the handle. For "@abc" that is characters 0 to 4;
                        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge out of
                        // the span.
                        spannable.setSpan(new CustomTypefaceSpan("default", boldFont),
                                0,
                                uHandle.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Starts where the bold span ends and runs to the end of the text. For
                        // "@abc" and the 32-character message above, this is 4 to 36, the full
                        // length.
                        spannable.setSpan(new CustomTypefaceSpan("default", regularFont),
                                uHandle.length(),
                                uHandle.length() + content.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        _nameText.setText(spannable);
                    } else {
                        Log.d(TAG, "User doesn't exist anymore");
                    }
                }

                @Override
                public void Failure(Exception e) {
                    Log.d(TAG, "Unable to load user", e);

                }
            });
        }
    }


    /**
     * Comment row: the same layout roles as the donation row, plus a background colour that tells
     * read from unread.
     */
    private class CommentViewHolder extends RecyclerView.ViewHolder {

        private PorterShapeImageView profileImage;
        private TextView _timeText, _nameText, dot;
        private SquareImageView postContentImage;

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.profile_image);
            postContentImage = itemView.findViewById(R.id.post_content_image);
            _timeText = itemView.findViewById(R.id._timeGage);
            _nameText = itemView.findViewById(R.id._user);
            dot = itemView.findViewById(R.id.textView14);
        }

        public void bindData(Activity activity) {
            // A reused row drops what it showed for its previous item, and answers that come back
            // for an item this row no longer shows are dropped.
            itemView.setTag(activity);
            itemView.setOnClickListener(null);
            postContentImage.setOnClickListener(null);
            Glide.with(itemView).clear(postContentImage);
            Glide.with(itemView).clear(profileImage);
            _nameText.setText("");
            _timeText.setText("");
            // Both branches set a colour, so a recycled row never keeps the colour of the read
            // state it showed before.
            if (activity.getRead()) {
                dot.setVisibility(View.INVISIBLE);
                itemView.setBackgroundColor(Color.parseColor("#FF21975C"));
            } else {
                dot.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(Color.parseColor("#FF29B06D"));
            }

            // Same marking as the donation row: the colour and dot above already used the pre-call
            // read state, and success changes nothing on screen.
            Activity.notificationRead(activity, new onSucFail<Void, Exception>() {
                @Override
                public void Success(Void sucObj) {

                }

                @Override
                public void Failure(Exception e) {
                    Log.e(TAG, "Unable mark notification as read", e);
                }
            });

            // Thumbnail and post click are filled only if this row still shows the same Activity
            // and the post has an image reference; otherwise they stay cleared.
            Post.getPost(activity.getPostId(), new onSucFail<Post, Exception>() {
                @Override
                public void Success(Post post) {
                    if (itemView.getTag() != activity) return;
                    if (post != null && post.getImageReference() != null) {
                        Glide.with(itemView)
                                .load(post.getSmallThumbImageReference())
                                .apply(new RequestOptions()
                                        .placeholder(R.drawable.default_profile_image)
                                        .centerCrop())
                                .into(postContentImage);

                        postContentImage.setOnClickListener(view -> {
                            buttonListener.postClicked(post.getId());
                        });


                    } else Log.d(TAG, "Post doesn't exist anymore");
                }

                @Override
                public void Failure(Exception e) {
                    Log.d(TAG, "Unable to load post", e);

                }
            });


            // Avatar, name text, time and profile click all depend on this answer; without a
            // profile image reference none of them is filled.
            User.getUser(activity.getUserId(), new onSucFail<User, Exception>() {

                @Override
                public void Success(User sucObj) {
                    if (itemView.getTag() != activity) return;
                    if (sucObj != null && sucObj.getProfileImageRefrence() != null) {
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                buttonListener.profileClicked(sucObj.getId());
                            }
                        });

                        Glide.with(itemView)
                                .load(sucObj.getProfileImageRefrence())
                                .apply(new RequestOptions()
                                        .placeholder(R.drawable.default_profile_image)
                                        .centerCrop())
                                .signature(new ObjectKey(sucObj.getProfilePictureHash()))
                                .into(profileImage);

                        // Wraps the comment text in the message, so content "nice" gives " just
                        // commented nice ".
                        String content = " just commented " + activity.getContent() + " ";

                        _timeText.setText(NumberFormat.getTimeAgo(activity.getCreatedAt()) + "");
                        String uHandle = "@" + sucObj.getUsername();
                        Spannable spannable = new SpannableString(uHandle + content);

                        // Apply custom fonts to the spannable
                        Typeface regularFont = ResourcesCompat.getFont(itemView.getContext(), R.font.montserrat_regular);
                        Typeface boldFont = ResourcesCompat.getFont(itemView.getContext(), R.font.montserrat_bold);

                        spannable.setSpan(new CustomTypefaceSpan("default", boldFont),
                                0,
                                uHandle.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Ends at uHandle.length() plus content.length(), which is the full text
                        // length, so every character after the handle is regular weight.
                        spannable.setSpan(new CustomTypefaceSpan("default", regularFont),
                                uHandle.length(),
                                uHandle.length() + content.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        _nameText.setText(spannable);
                    } else {
                        Log.d(TAG, "User doesn't exist anymore");
                    }
                }

                @Override
                public void Failure(Exception e) {
                    Log.d(TAG, "Unable to load user", e);

                }
            });
        }
    }


    /**
     * Like row: same structure as the comment row, but with a fixed message that does not use the
     * Activity's content.
     */
    private class LikeViewHolder extends RecyclerView.ViewHolder {

        private PorterShapeImageView profileImage;
        private TextView _timeText, _nameText, dot;
        private SquareImageView postContentImage;

        public LikeViewHolder(@NonNull View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.profile_image);
            postContentImage = itemView.findViewById(R.id.post_content_image);
            _timeText = itemView.findViewById(R.id._timeGage);
            _nameText = itemView.findViewById(R.id._user);
            dot = itemView.findViewById(R.id.textView14);
        }

        public void bindData(Activity activity) {
            // A reused row drops what it showed for its previous item, and answers that come back
            // for an item this row no longer shows are dropped.
            itemView.setTag(activity);
            itemView.setOnClickListener(null);
            postContentImage.setOnClickListener(null);
            Glide.with(itemView).clear(postContentImage);
            Glide.with(itemView).clear(profileImage);
            _nameText.setText("");
            _timeText.setText("");
            // Same read-state colouring as the comment row, set on each bind for the same reason.
            if (activity.getRead()) {
                dot.setVisibility(View.INVISIBLE);
                itemView.setBackgroundColor(Color.parseColor("#FF21975C"));
            } else {
                dot.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(Color.parseColor("#FF29B06D"));
            }

            // Marks the notification read on each bind; only failures are logged.
            Activity.notificationRead(activity, new onSucFail<Void, Exception>() {
                @Override
                public void Success(Void sucObj) {

                }

                @Override
                public void Failure(Exception e) {
                    Log.e(TAG, "Unable to mark notification as read", e);
                }
            });

            // The post decides only the thumbnail and its click target; the text comes from the
            // user lookup alone.
            Post.getPost(activity.getPostId(), new onSucFail<Post, Exception>() {
                @Override
                public void Success(Post post) {
                    if (itemView.getTag() != activity) return;
                    if (post != null && post.getImageReference() != null) {
                        Glide.with(itemView)
                                .load(post.getSmallThumbImageReference())
                                .apply(new RequestOptions()
                                        .placeholder(R.drawable.default_profile_image)
                                        .centerCrop())
                                .into(postContentImage);

                        postContentImage.setOnClickListener(view -> {
                            buttonListener.postClicked(post.getId());
                        });


                    } else Log.d(TAG, "Post doesn't exist anymore");
                }

                @Override
                public void Failure(Exception e) {
                    Log.d(TAG, "Unable to load post", e);

                }
            });


            // Fills the avatar, handle, time and profile click once the liker is fetched and this
            // row still shows the same Activity.
            User.getUser(activity.getUserId(), new onSucFail<User, Exception>() {

                @Override
                public void Success(User sucObj) {
                    if (itemView.getTag() != activity) return;
                    if (sucObj != null && sucObj.getProfileImageRefrence() != null) {
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                buttonListener.profileClicked(sucObj.getId());
                            }
                        });

                        Glide.with(itemView)
                                .load(sucObj.getProfileImageRefrence())
                                .apply(new RequestOptions()
                                        .placeholder(R.drawable.default_profile_image)
                                        .centerCrop())
                                .signature(new ObjectKey(sucObj.getProfilePictureHash()))
                                .into(profileImage);

                        // Fixed 16-character text, so for "@abc" the regular span below runs from
                        // 4 to 20.
                        String content = " liked your post";

                        _timeText.setText(NumberFormat.getTimeAgo(activity.getCreatedAt()) + "");
                        String uHandle = "@" + sucObj.getUsername();
                        Spannable spannable = new SpannableString(uHandle + content);

                        // Apply custom fonts to the spannable
                        Typeface regularFont = ResourcesCompat.getFont(itemView.getContext(), R.font.montserrat_regular);
                        Typeface boldFont = ResourcesCompat.getFont(itemView.getContext(), R.font.montserrat_bold);

                        spannable.setSpan(new CustomTypefaceSpan("default", boldFont),
                                0,
                                uHandle.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new CustomTypefaceSpan("default", regularFont),
                                uHandle.length(),
                                uHandle.length() + content.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        _nameText.setText(spannable);
                    } else {
                        Log.d(TAG, "User doesn't exist anymore");
                    }
                }

                @Override
                public void Failure(Exception e) {
                    Log.d(TAG, "Unable to load user", e);

                }
            });
        }
    }

    /**
     * Follow row: no post lookup; instead a button shows and toggles whether the signed-in user
     * follows the actor.
     */
    private class FollowViewHolder extends RecyclerView.ViewHolder {

        private PorterShapeImageView profileImage;
        private final TextView contentText;
        private TextView textView;
        private TextView _timeText, _nameText, dot;
        /**
         * Follow state read by the button's click handler and written only by the lookup and the
         * follow/unfollow callbacks. After a rebind it holds the row's previous value until the
         * new isFollowing answer arrives.
         */
        private boolean iscuFollowing;
        /**
         * Its text is the only follow state the user sees; it is set by the lookup, optimistically
         * on tap, and again by each callback.
         */
        private TextView _follow;

        public FollowViewHolder(@NonNull View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.profile_image);
            contentText = itemView.findViewById(R.id.content);
            _timeText = itemView.findViewById(R.id._timeGage);
            _nameText = itemView.findViewById(R.id._user);
            _follow = itemView.findViewById(R.id.follow_button);
            dot = itemView.findViewById(R.id.textView14);
        }

        /**
         * Has no thumbnail to clear, so the reset covers only the row click, avatar and text.
         */
        public void bindData(Activity activity) {
            // A reused row drops what it showed for its previous item, and answers that come back
            // for an item this row no longer shows are dropped.
            itemView.setTag(activity);
            itemView.setOnClickListener(null);
            Glide.with(itemView).clear(profileImage);
            _nameText.setText("");
            _timeText.setText("");
            // Both states set a background, so reused follow rows do not keep the other state's
            // colour.
            if (activity.getRead()) {
                dot.setVisibility(View.INVISIBLE);
                itemView.setBackgroundColor(Color.parseColor("#FF21975C"));
            } else {
                dot.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(Color.parseColor("#FF29B06D"));
            }

            // Marks the notification read on each bind; only a failure is logged.
            Activity.notificationRead(activity, new onSucFail<Void, Exception>() {
                @Override
                public void Success(Void sucObj) {

                }

                @Override
                public void Failure(Exception e) {
                    Log.e(TAG, "Unable to che");
                }
            });


            // The avatar, handle, time and profile click wait on this answer and are skipped for a
            // user without a profile image reference.
            User.getUser(activity.getUserId(), new onSucFail<User, Exception>() {

                @Override
                public void Success(User sucObj) {
                    if (itemView.getTag() != activity) return;
                    if (sucObj != null && sucObj.getProfileImageRefrence() != null) {
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                buttonListener.profileClicked(sucObj.getId());
                            }
                        });

                        Glide.with(itemView)
                                .load(sucObj.getProfileImageRefrence())
                                .apply(new RequestOptions()
                                        .placeholder(R.drawable.default_profile_image)
                                        .centerCrop())
                                .signature(new ObjectKey(sucObj.getProfilePictureHash()))
                                .into(profileImage);

                        // Fixed 18-character text; for "@abc" the regular span below covers 4 to
                        // 22.
                        String content = " just followed you";

                        _timeText.setText(NumberFormat.getTimeAgo(activity.getCreatedAt()) + "");
                        String uHandle = "@" + sucObj.getUsername();
                        Spannable spannable = new SpannableString(uHandle + content);

                        // Apply custom fonts to the spannable
                        Typeface regularFont = ResourcesCompat.getFont(itemView.getContext(), R.font.montserrat_regular);
                        Typeface boldFont = ResourcesCompat.getFont(itemView.getContext(), R.font.montserrat_bold);

                        spannable.setSpan(new CustomTypefaceSpan("default", boldFont),
                                0,
                                uHandle.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new CustomTypefaceSpan("default", regularFont),
                                uHandle.length(),
                                uHandle.length() + content.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        _nameText.setText(spannable);
                    } else {
                        Log.d(TAG, "User doesn't exist anymore");
                    }
                }

                @Override
                public void Failure(Exception e) {
                    Log.d(TAG, "Unable to load user", e);

                }
            });

            // Answers whether the signed-in user follows the activity's user; a stale answer for a
            // recycled row is dropped before it can set the field or the button text.
            onSucFail<Boolean, Exception> isFollowingCallback = new onSucFail<Boolean, Exception>() {
                @Override
                public void Success(Boolean isFollowing) {
                    if (itemView.getTag() != activity) return;
                    iscuFollowing = isFollowing;
                    if (isFollowing)
                        _follow.setText("Following");
                    else
                        _follow.setText("Follow");
                }

                @Override
                public void Failure(Exception e) {
                    Log.e(TAG, "Unable to see if user is following", e);
                }
            };

            // home_activity.cUser must be set before any follow row is bound, since its getId() is
            // read here and again on each tap.
            Follow.iscUserFollowing(home_activity.cUser.getId(), activity.getUserId(), isFollowingCallback);

            //follow button
            _follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Chooses the action from the cached field, not the button text, so a tap
                    // before the lookup answers acts on the value the field already holds.
                    if (iscuFollowing) {
                        // Optimistic update: the label changes before the request finishes, and
                        // Failure restores it.
                        _follow.setText("Follow");
                        Follow.unfollowUser(home_activity.cUser.getId(), activity.getUserId(), new onSucFail<Boolean, Exception>() {
                            @Override
                            public void Success(Boolean sucObj) {
                                if (itemView.getTag() != activity) return;
                                // The field flips only on success. Until then another tap still
                                // sees true and sends the unfollow request again.
                                iscuFollowing = false;
                                _follow.setText("Follow");
                            }

                            @Override
                            public void Failure(Exception e) {
                                Log.e(TAG, "Unable to unfollow user", e);
                                // The error is logged even for a recycled row; only the label
                                // restore is skipped, so it cannot overwrite another item's
                                // button.
                                if (itemView.getTag() != activity) return;
                                _follow.setText("Following");
                            }
                        });

                    } else {
                        // Mirror of the unfollow path: the label shows the expected result at once
                        // and is reverted if the request fails.
                        _follow.setText("Following");
                        Follow.followUser(home_activity.cUser.getId(), activity.getUserId(), new onSucFail<Void, Exception>() {
                            @Override
                            public void Success(Void sucObj) {
                                if (itemView.getTag() != activity) return;
                                // Only a confirmed follow sets the field, so the next tap is
                                // treated as an unfollow.
                                iscuFollowing = true;
                                _follow.setText("Following");
                            }

                            @Override
                            public void Failure(Exception e) {
                                Log.e(TAG, "Unable to follow user", e);
                                if (itemView.getTag() != activity) return;
                                _follow.setText("Follow");
                            }
                        });
                    }
                }
            });
        }
    }


    /**
     * Fallback row for activity types with no layout of their own: no unread dot, no post lookup
     * and no read marking.
     */
    private class DefaultViewHolder extends RecyclerView.ViewHolder {

        private PorterShapeImageView profileImage;
        private final TextView contentText;
        private TextView _timeText, _nameText;

        public DefaultViewHolder(@NonNull View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.profile_image);
            contentText = itemView.findViewById(R.id.content);
            _timeText = itemView.findViewById(R.id._timeGage);
            _nameText = itemView.findViewById(R.id._user);
        }

        /**
         * Unlike the other rows, this bind never calls notificationRead, so these activities keep
         * their read state.
         */
        public void bindData(Activity activity) {
            // A reused row drops what it showed for its previous item, and answers that come back
            // for an item this row no longer shows are dropped.
            itemView.setTag(activity);
            itemView.setOnClickListener(null);
            Glide.with(itemView).clear(profileImage);
            _nameText.setText("");
            _timeText.setText("");
            User.getUser(activity.getUserId(), new onSucFail<User, Exception>() {

                @Override
                public void Success(User sucObj) {
                    if (itemView.getTag() != activity) return;
                    // Requires both the user and a profile image reference before filling
                    // anything, so a user without a picture leaves the row blank.
                    if (sucObj != null && sucObj.getProfileImageRefrence() != null) {
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                buttonListener.profileClicked(sucObj.getId());
                            }
                        });

                        Glide.with(itemView)
                                .load(sucObj.getProfileImageRefrence())
                                .apply(new RequestOptions()
                                        .placeholder(R.drawable.default_profile_image)
                                        .centerCrop())
                                .signature(new ObjectKey(sucObj.getProfilePictureHash()))
                                .into(profileImage);

                        // Fixed text shown in its own view, separate from the name, and not styled
                        // with spans.
                        String content = " just interacted with you ";

                        contentText.setText(content + "");
                        _timeText.setText(NumberFormat.getTimeAgo(activity.getCreatedAt()) + "");
                        // The handle is plain text here, without the bold and regular spans the
                        // other rows apply.
                        _nameText.setText("@" + sucObj.getUsername() + "");
                    } else {
                        Log.d(TAG, "User doesn't exist anymore");
                    }
                }

                @Override
                public void Failure(Exception e) {
                    // On failure the row keeps the blank name, time and avatar set at the start of
                    // the bind and has no click listener.
                    Log.d(TAG, "Unable to load user", e);

                }
            });
        }
    }
}
