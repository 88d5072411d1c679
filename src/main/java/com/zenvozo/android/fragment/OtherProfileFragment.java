/*
 * Shows another user's profile: a header with name, picture, counts and a follow button, and a
 * grid of that user's posts filtered by content type. onViewCreated wires the filter buttons, a
 * four-column span grid, a follow-state query and a scroll-driven pager, then requests the user;
 * once the user arrives, handleUserLoading fills the header and getUsersPosts loads the first
 * page. lastPostDocument is the paging cursor shared by the first-page loads (refresh, filter
 * change) and the scroll loader, and postContentTypesShown is the type set every query reads. Taps
 * on feed items come back through itemClicked.
 */
package com.zenvozo.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.arasthel.spannedgridlayoutmanager.SpanSize;
import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.zenvozo.android.R;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.adapters.FeedViewExpanderAdapter;
import com.zenvozo.android.fragment.donation.DonationSelectFragment;
import com.zenvozo.android.fragment.donation.OnDonationClicked;
import com.zenvozo.android.models.like.Like;
import com.zenvozo.android.models.post.DonationAmount;
import com.zenvozo.android.models.post.Post;
import com.zenvozo.android.models.post.PostType;
import com.zenvozo.android.models.user.Donation;
import com.zenvozo.android.models.user.Follow;
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.util.onSucFail;
import com.zenvozo.android.views.EndlessScrollListener;
import com.zenvozo.android.views.FixedSpannedGridLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the feed adapter's click listener; onViewCreated registers it, and itemClicked branches
 * on the id of the tapped child view.
 */
public class OtherProfileFragment extends Fragment implements FeedViewExpanderAdapter.FeedAdapterItemClickListener {

    public static final String TAG = "Other User Fragment";
    private static final String ARG_USER_ID = "arg_user_Id";
    /**
     * Id of the profile being shown, read from the arguments in onCreate; it stays null if the
     * fragment was built without arguments. The follow check, the user load and the detail view
     * all use it.
     */
    private String userId;

    private View mVerified;
    /**
     * Null until User.getUser succeeds; the scroll loader and filterSelected send no query while
     * it is null.
     */
    private User user;
    /**
     * Snapshot of the last post shown, passed as the cursor for the next page; first-page loads
     * pass null instead and then reset it from their own result.
     */
    private DocumentSnapshot lastPostDocument;
    /**
     * Page size for every query; a page shorter than this is taken to mean there are no more
     * posts.
     */
    private final int POSTS_PAGE_LENGTH = 50;
    private FeedViewExpanderAdapter mAdapter;
    private View photoFilterLayout;
    private View audioFilterLayout;
    private View videoFilterLayout;
    private View textFilterLayout;
    private ScrollView scrollView;
    private TextView numberOfFollowers;
    /**
     * Local follow state, set from the server query and then flipped on each button tap without
     * waiting for the follow or unfollow call to finish.
     */
    private boolean currentlyFollowing;
    /**
     * Starts with IMAGE only, to match the photo button that onViewCreated marks as selected. It
     * is copied into an ArrayList because filterSelected adds and removes entries, and a singleton
     * list cannot change.
     */
    private List<PostType.PostContentType> postContentTypesShown = new ArrayList<>(Collections.singletonList(PostType.PostContentType.IMAGE));
    private SwipeRefreshLayout swipeContainer;
    private EndlessScrollListener listener;

    /**
     * Keeps the id in the arguments bundle so it survives fragment recreation; onCreate reads it
     * back.
     */
    public static OtherProfileFragment newInstance(String userId) {
        OtherProfileFragment fragment = new OtherProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userId = getArguments().getString(ARG_USER_ID);
        }
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_other_profile, container, false);
    }

    /**
     * The order matters: views and listeners are set up first, and the user is requested last, so
     * its callbacks find the adapter, the pager and the swipe container ready.
     */
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        photoFilterLayout = view.findViewById(R.id.photo_filter_button);
        audioFilterLayout = view.findViewById(R.id.audio_filter_button);
        videoFilterLayout = view.findViewById(R.id.video_filter_button);
        textFilterLayout = view.findViewById(R.id.text_filter_button);
        scrollView = view.findViewById(R.id.scrollView);
        numberOfFollowers = view.findViewById(R.id.num_followers);
        swipeContainer = view.findViewById(R.id.swipeContainer);

        photoFilterLayout.setClickable(true);
        // Selected at the start so the button state matches the initial IMAGE-only type set.
        photoFilterLayout.setSelected(true);
        audioFilterLayout.setClickable(true);
        videoFilterLayout.setClickable(true);
        textFilterLayout.setClickable(true);

        photoFilterLayout.setOnClickListener(view1 -> filterSelected(view1));

        audioFilterLayout.setOnClickListener(view1 -> filterSelected(view1));

        videoFilterLayout.setOnClickListener(view1 -> filterSelected(view1));

        textFilterLayout.setOnClickListener(view1 -> filterSelected(view1));

        RecyclerView myPostPreviewRecycler = view.findViewById(R.id.compressed_feed);

        mAdapter = new FeedViewExpanderAdapter();
        // Four columns laid out vertically.
        FixedSpannedGridLayoutManager manager = new FixedSpannedGridLayoutManager(SpannedGridLayoutManager.Orientation.VERTICAL, 4);
        manager.setSpanSizeLookup(new SpannedGridLayoutManager.SpanSizeLookup(position -> {

            // Items of view type 0 take a three-by-three block, and all other items take one cell.
            // In a four-column grid, a large tile therefore leaves a single column beside it for
            // three small items.
            int itemViewType = mAdapter.getItemViewType(position);
            if (itemViewType == 0) {
                return new SpanSize(3, 3);
            } else {
                return new SpanSize(1, 1);
            }

        }));


        Button followButton = view.findViewById(R.id.follow_button);
        // Asks whether the signed-in user already follows this profile. The button only gets its
        // click listener when the answer succeeds, so before that, or after a failure, a tap does
        // nothing.
        Follow.iscUserFollowing(home_activity.cUser.getId(), userId, new onSucFail<Boolean, Exception>() {
            @Override
            public void Failure(Exception e) {
                Log.d(TAG, "Unable to tell if user if following already", e);
            }

            @Override
            public void Success(Boolean isFollowing) {
                followButton.setActivated(isFollowing);
                currentlyFollowing = isFollowing;
                followButton.setText(currentlyFollowing ? "following" : "follow");
                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // toggleFollowing gets the state from before the tap, so it follows when
                        // not following and unfollows otherwise. The count is then adjusted in the
                        // text itself: with "10" shown, an unfollow gives 9 and a follow gives 11,
                        // and Math.max keeps an unfollow from going below 0.
                        toggleFollowing(currentlyFollowing);
                        int followAmount = currentlyFollowing ?
                                Math.max(0, Integer.valueOf((String) numberOfFollowers.getText()) - 1) :
                                Integer.valueOf((String) numberOfFollowers.getText()) + 1;

                        numberOfFollowers.setText(String.valueOf(followAmount));


                        followButton.setActivated(!currentlyFollowing);
                        followButton.setText(!currentlyFollowing ? "following" : "follow");
                        // Flipped last, because the two lines above still need the state from
                        // before the tap.
                        currentlyFollowing = !currentlyFollowing;

                    }
                });
            }
        });


        myPostPreviewRecycler.setLayoutManager(manager);
        mAdapter.setFeedAdapterItemClickListener(this);
        manager.setItemPrefetchEnabled(true);
        myPostPreviewRecycler.setAdapter(mAdapter);

        // The pager is driven by scroll changes of the outer ScrollView rather than the
        // RecyclerView, so onLoadMore measures the scroll view itself before asking for a page.
        listener = new EndlessScrollListener(manager) {
            @Override
            public boolean onLoadMore(int page, int totalItemCount) {

                // The last child of the scroll view is its content; diff is how far the content's
                // bottom lies below the visible bottom. With a child bottom of 3000, a height of
                // 1800 and scrollY 900, diff is 300, so a page is requested.
                View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
                int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

                // load more items when the bottom of the content is within 500px of the visible area
                if (diff <= 500) {

                    if (user != null) {
                        // Requests the page after lastPostDocument with the current type set. Each
                        // scroll event that meets the distance test can start a request.
                        Post.getUsersPosts(user.getId(), lastPostDocument, POSTS_PAGE_LENGTH,
                                postContentTypesShown, new onSucFail<List<Post>, Exception>() {
                                    @Override
                                    public void Failure(Exception e) {
                                        Log.d(TAG, "Failed to load posts.");
                                    }

                                    @Override
                                    public void Success(List<Post> appendList) {

                                        // Answers that arrive after the listener reports that the
                                        // last item was reached are dropped, so a late page is not
                                        // appended after the end was detected.
                                        if (!isIslastItemReached()) {
                                            mAdapter.appendData(appendList);

                                            // An empty or short page, such as 30 posts when 50
                                            // were asked for, ends paging until canLoadAgain is
                                            // called by a refresh or a filter change.
                                            if (appendList.isEmpty() || appendList.size() < POSTS_PAGE_LENGTH)
                                                stopLoading();

                                            // The cursor only moves when the page has posts, so an
                                            // empty page keeps the old cursor.
                                            if (!appendList.isEmpty())
                                                lastPostDocument = appendList.get(appendList.size() - 1).getThisDocumentSnapshot();
                                        }



                                    }
                                });
                    }

                }

                return true;
            }
        };

        // Added to the window's view tree observer, so it is called on every scroll change until
        // onDestroyView removes it.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(listener);
        // Posts and the refresh listener are only set up once the user loads. A null user is
        // reported like a failure.
        // An answer that comes after the user left this screen (its view is gone) is dropped.
        User.getUser(userId, new onSucFail<User, Exception>() {
            @Override
            public void Failure(Exception e) {
                if (getView() == null) return;
                Snackbar.make(view, "Unable to get user", Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void Success(User loadedUser) {
                if (getView() == null) return;
                if (loadedUser != null) {
                    user = loadedUser;
                    handleUserLoading(user, view);

                    // A refresh reloads the first page and re-enables paging, which a short page
                    // may have stopped.
                    swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            getUsersPosts(loadedUser);
                            listener.canLoadAgain();
                        }
                    });
                } else {
                    Snackbar.make(view, "Unable to get user", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The argument is the state before the tap. Results are only logged, and the button and count
     * already changed by the caller are left as they are when a call fails.
     */
    private void toggleFollowing(boolean currentlyFollowing) {
        if (!currentlyFollowing) {
            Follow.followUser(home_activity.cUser.getId(), userId, new onSucFail<Void, Exception>() {
                @Override
                public void Failure(Exception e) {
                    Log.d(TAG, "Unable to follow user", e);

                }

                @Override
                public void Success(Void unused) {
                }
            });
        } else {
            Follow.unfollowUser(home_activity.cUser.getId(), userId, new onSucFail<Boolean, Exception>() {
                @Override
                public void Failure(Exception e) {
                    Log.d(TAG, "Unable to unfollow user", e);
                }

                @Override
                public void Success(Boolean unused) {

                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The scroll listener sits on the window's observer, so it goes with this fragment's views.
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(listener);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * A single listener serves every tappable child of a feed item, so the branch depends on which
     * view was tapped.
     */
    @Override
    public void itemClicked(View view, int position, Post post) {
        switch (view.getId()) {
            case R.id.post_content_box:
                mAdapter.toggleShrinkExpand(position);
                break;
            case R.id.expand_post_view_parent:

                // Only items whose expand type is 0 open the detail view. The detail fragment is
                // added on top of this one rather than replacing it, and the back stack entry is
                // named after this class.
                if (mAdapter.postViews.get(position).getExpandType() == 0) {
                    DetailPosts detailPost = DetailPosts.openUserPost(userId, post.getId());
                    getFragmentManager().beginTransaction()
                            .add(R.id.fragmentContainer, detailPost, detailPost.getClass().getSimpleName()).addToBackStack(this.getClass().getSimpleName()).commit();
                }

                break;
            case R.id.donation_amount:
            case R.id.donation_icon:
            case R.id.donation_clickable:
                openDonationPicker(post.getId());
                break;

            case R.id.heart_icon:
            case R.id.like_amount:
            case R.id.like_clickable:
                // The answers below may come after the user left this screen; the clicked view
                // keeps its context then, the fragment does not.
                Like.likePost(post.getId(), new onSucFail<Void, Exception>() {
                    @Override
                    public void Failure(Exception e) {
                        Toast.makeText(view.getContext(), "post like failed", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void Success(Void unused) {
                        // The like count is raised by one locally after the server accepts the
                        // like, and the whole adapter is redrawn to show it.
                        post.setLikes(post.getLikes() + 1);
                        mAdapter.notifyDataSetChanged();
                        Toast.makeText(view.getContext(), "post liked", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case R.id.follow_button:
                // Follows the post's author from the feed. This does not touch the header button,
                // its count or currentlyFollowing.
                Follow.followUser(home_activity.cUser.getId(), post.getUserId(), new onSucFail<Void, Exception>() {
                    @Override
                    public void Failure(Exception e) {
                        Toast.makeText(view.getContext(), "Unable to follow " + post.getUser().getUsername(), Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void Success(Void unused) {
                        Toast.makeText(view.getContext(), "Followed " + post.getUser().getUsername(), Toast.LENGTH_SHORT).show();

                    }
                });

                break;
            case R.id.profile_image:
            case R.id.username_display:
            case R.id.name_display:
                // Opens the author's profile in place of this one, and Back returns here.
                OtherProfileFragment oProfile = OtherProfileFragment.newInstance(post.getUserId());
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, oProfile).addToBackStack(null).commit();
                break;
        }

    }

    /**
     * Shows the amount picker as a dialog owned by this fragment. Only a chosen amount triggers
     * the donation, which is made in the signed-in user's name.
     */
    public void openDonationPicker(String postId) {
        DonationSelectFragment donationPicker = DonationSelectFragment.openPost(postId);
        donationPicker.setOnDonationClicked(new OnDonationClicked() {

            @Override
            public void onClick(DonationAmount donationAmount) {
                Toast.makeText(getContext(), String.format("You selected %s amount", donationAmount.getFormattedAmount()), Toast.LENGTH_SHORT).show();
                // The selected amount is multiplied by 10 and rounded to the nearest whole number
                // before it is sent, so 2.5 is sent as 25 and 2.54 as 25.
                // The answer may come after the user left this screen, so its message takes the
                // context of the moment of the click.
                Context context = getContext();
                Donation.donateToPost(postId, home_activity.cUser.getId(), Math.round(donationAmount.getAmount() * 10), "CUSTOMER", new onSucFail<String, Exception>() {
                    @Override
                    public void Failure(Exception e) {
                        Toast.makeText(context, "Unable to donate to post", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void Success(String s) {
                        Toast.makeText(context, "Donated To post Successfully", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        // The child fragment manager ties the dialog to this fragment's lifetime.
        donationPicker.show(getChildFragmentManager(), donationPicker.getClass().getSimpleName());
    }

    /**
     * Fills the header from the loaded user and wires the fan-list entries. The first page of
     * posts is requested before the header text is set, so the query starts as early as possible.
     */
    private void handleUserLoading(User user, View view) {
        TextView usernameDisplay = view.findViewById(R.id.username_display);
        TextView nameDisplay = view.findViewById(R.id.name_display);
        PorterShapeImageView profileImage = view.findViewById(R.id.profile_image);
        TextView numFollowers = view.findViewById(R.id.num_followers);
        TextView numDonators = view.findViewById(R.id.num_donators);
        TextView numSponsors = view.findViewById(R.id.num_sponsors);
        mVerified = view.findViewById(R.id.verified);

        // The verified badge is only ever hidden here, never shown; certified users keep whatever
        // the layout sets.
        if (!user.isCertified()) {
            mVerified.setVisibility(View.GONE);
        }
        // set views here
        getUsersPosts(user);
        // A username of "abc" is shown as "@abc", and a missing username shows an empty text.
        if (user.getUsername() != null) usernameDisplay.setText("@" + user.getUsername());
        else usernameDisplay.setText("");
        // The full name is shown only when both parts are present; otherwise the field is left
        // blank.
        if (user.getFirstName() != null && user.getLastName() != null)
            nameDisplay.setText(user.getFirstName() + " " + user.getLastName());
        else {
            nameDisplay.setText("");
        }

        // The picture hash is used as Glide's cache signature, so a new hash makes Glide load the
        // picture again instead of reusing the cached copy.
        if (user.getProfileImageRefrence() != null) {
            Glide.with(getActivity()).
                    load(user.getProfileImageRefrence()).
                    apply(new RequestOptions().
                            centerInside()
                            .signature(new ObjectKey(user.getProfilePictureHash()))
                            .placeholder(R.drawable.ic_image_black_24dp))
                    .into(profileImage);
        }

        // A null count leaves the text from the layout in place.
        if (user.getFollowers() != null) {
            numFollowers.setText(user.getFollowers() + "");
        }
        if (user.getDonors() != null) {
            numDonators.setText(user.getDonors() + "");
        }
        if (user.getSponsors() != null) {
            numSponsors.setText(user.getSponsors() + "");
        }

        View followerTextClickable = view.findViewById(R.id.followers_clickable);

        View donatorsClickable = view.findViewById(R.id.donators_clickable);

        View sponsorsClickable = view.findViewById(R.id.sponsors_clickable);

        TextView finalNumFollowers = numFollowers;
        TextView finalNumDonators = numDonators;
        TextView finalNumSponsors = numSponsors;
        // Each of the three entries opens the fan list at a different section. The counts are
        // parsed from the displayed text at the time of the tap, so a follower count changed by
        // the follow button is passed along as shown.
        sponsorsClickable.setOnClickListener((view1) -> {

            openFanViewWithSection(FanInfoFragment.SPONSOR_SECTION, user.getId(),
                    Integer.valueOf(finalNumFollowers.getText().toString()),
                    Integer.valueOf(finalNumDonators.getText().toString()),
                    Integer.valueOf(finalNumSponsors.getText().toString()));

        });

        donatorsClickable.setOnClickListener((view1) -> {

            openFanViewWithSection(FanInfoFragment.DONOR_SECTION, user.getId(),
                    Integer.valueOf(finalNumFollowers.getText().toString()),
                    Integer.valueOf(finalNumDonators.getText().toString()),
                    Integer.valueOf(finalNumSponsors.getText().toString()));

        });

        followerTextClickable.setOnClickListener((view1) -> {

            openFanViewWithSection(FanInfoFragment.FOLLOWERS_SECTION, user.getId(),
                    Integer.valueOf(finalNumFollowers.getText().toString()),
                    Integer.valueOf(finalNumDonators.getText().toString()),
                    Integer.valueOf(finalNumSponsors.getText().toString()));

        });
    }

    /**
     * Replaces this profile with the fan list, adding a back stack entry so Back returns here.
     */
    private void openFanViewWithSection(@FanInfoFragment.FanSections int sections, String userId, Integer followers,
                                        Integer donator, Integer sponsors) {
        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer,
                FanInfoFragment.openWithSelected(sections, userId, followers, donator, sponsors)).addToBackStack(null).commit();
    }

    /**
     * @param user the user whose posts are loaded into the feed
     */
    private void getUsersPosts(User user) {
        // Loads the first page with a null cursor and replaces the adapter contents instead of
        // appending to them.
        Post.getUsersPosts(user.getId(), null, POSTS_PAGE_LENGTH,
                postContentTypesShown, new onSucFail<List<Post>, Exception>() {
                    @Override
                    public void Failure(Exception e) {
                        Log.d(TAG, "Failed to get current users posts", e);
                    }

                    @Override
                    public void Success(List<Post> posts) {
                        mAdapter.updateData(posts);
                        // The cursor is only set when posts came back, so paging continues from
                        // the last post of this first page.
                        if (posts.size() > 0)
                            lastPostDocument = posts.get(posts.size() - 1).getThisDocumentSnapshot();
                        // Ends the swipe spinner when the load succeeds.
                        swipeContainer.setRefreshing(false);
                    }
                });
    }

    //Filter options called
    private void filterSelected(View filter) {
        // The state is read before it is toggled, so a button that was selected removes its type
        // and an unselected one adds it. With only photo selected, tapping photo leaves the type
        // set empty.
        boolean isSelected = filter.isSelected();
        filter.setSelected(!isSelected);

        if (filter.equals(videoFilterLayout)) {
            if (isSelected) {
                postContentTypesShown.remove(PostType.PostContentType.VIDEO);
            } else {
                postContentTypesShown.add(PostType.PostContentType.VIDEO);
            }
        } else if (filter.equals(textFilterLayout)) {
            if (isSelected) {
                postContentTypesShown.remove(PostType.PostContentType.TEXT);
            } else {
                postContentTypesShown.add(PostType.PostContentType.TEXT);
            }
        } else if (filter.equals(audioFilterLayout)) {
            if (isSelected) {
                postContentTypesShown.remove(PostType.PostContentType.AUDIO);
            } else {
                postContentTypesShown.add(PostType.PostContentType.AUDIO);
            }
        } else if (filter.equals(photoFilterLayout)) {
            if (isSelected) {
                postContentTypesShown.remove(PostType.PostContentType.IMAGE);
            } else {
                postContentTypesShown.add(PostType.PostContentType.IMAGE);
            }
        }

        // The list is reloaded from the first page with the new type set. Before the user has
        // loaded there is nothing to reload; that first load then uses the new type set.
        if (user == null) return;
        // Reloads from the first page with the changed type set, replacing the feed and discarding
        // the old cursor.
        Post.getUsersPosts(user.getId(), null, POSTS_PAGE_LENGTH,
                postContentTypesShown, new onSucFail<List<Post>, Exception>() {
                    @Override
                    public void Failure(Exception e) {
                        Log.d(TAG, "Failed to load posts.");
                    }

                    @Override
                    public void Success(List<Post> posts) {
                        Log.d(TAG, "" + posts.size());
                        mAdapter.updateData(posts);
                        // Paging starts over after the new first page, as after a refresh.
                        lastPostDocument = posts.isEmpty() ? null : posts.get(posts.size() - 1).getThisDocumentSnapshot();
                        // Re-enables paging, which a short page under the previous filter may have
                        // stopped.
                        listener.canLoadAgain();
                    }
                });
    }
}
