/*
 * Shows the signed-in user's own profile: header details taken from the static cUser, an optional
 * banner video, follower, donor and sponsor counts, and a four-column grid of that user's posts
 * filtered by content type. Posts come from Post.getUsersPosts in pages of POSTS_PAGE_LENGTH.
 * getUsersPosts replaces the grid with the first page, and the endless scroll listener appends
 * later pages after the lastPostDocument cursor. Both paths share postContentTypesShown,
 * lastPostDocument and the listener's stopped or armed state, so a refresh or a filter change
 * reloads page one and then calls canLoadAgain. Taps inside grid items come back through
 * itemClicked, which follows authors, likes posts, expands items or opens the post detail screen.
 */
package com.zenvozo.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.arasthel.spannedgridlayoutmanager.SpanSize;
import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.zenvozo.android.R;
import com.zenvozo.android.activity.ProfileSettingsActivity;
import com.zenvozo.android.adapters.FeedViewExpanderAdapter;
import com.zenvozo.android.models.like.Like;
import com.zenvozo.android.models.post.Post;
import com.zenvozo.android.models.post.PostType;
import com.zenvozo.android.models.post.PostType.PostContentType;
import com.zenvozo.android.models.user.Follow;
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.util.onSucFail;
import com.zenvozo.android.views.EndlessScrollListener;
import com.zenvozo.android.views.FixedSpannedGridLayoutManager;
import com.zenvozo.android.views.MyVideoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.zenvozo.android.activity.home_activity.cUser;

/**
 * Implements the adapter's click callback so that mAdapter reports taps back here; the link is
 * made at the end of onViewCreated.
 */
public class OwnProfile extends Fragment implements FeedViewExpanderAdapter.FeedAdapterItemClickListener {

    private static final String TAG = "Own Profile Activity";
    /**
     * Page size for every posts query. A page shorter than this is taken as the last one: asking
     * for 50 and getting 37 stops the endless listener.
     */
    private final int POSTS_PAGE_LENGTH = 50;
    private ScrollView scrollView;
    private View mVerified;
    private OnFragmentInteractionListener mListener;
    private EndlessScrollListener listener;
    private SwipeRefreshLayout swipeContainer;
    private FeedViewExpanderAdapter mAdapter;
    private TextView followersDisplay, donatorsDisplay, sponsorsDisplay;
    /**
     * Starts with IMAGE only, which matches the photo filter being selected in onViewCreated. It
     * is wrapped in an ArrayList because filterSelected adds and removes types, and every query
     * receives this list.
     */
    private List<PostType.PostContentType> postContentTypesShown = new ArrayList<>(Collections.singletonList(PostContentType.IMAGE));
    private View photoFilterLayout, audioFilterLayout, videoFilterLayout, textFilterLayout;
    /**
     * Set from cUser only when someone is signed in; it stays null otherwise, and getUsersPosts
     * checks for that.
     */
    private User user;
    /**
     * Paging cursor: the snapshot of the last post loaded, after which the next page starts. It
     * only moves when a query returns posts, and each first-page reload overwrites it.
     */
    private DocumentSnapshot lastPostDocument;

    public OwnProfile() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_own_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the settings menu does not appear.
        setHasOptionsMenu(true);


        // One controller is shared by the banner player and the scroll listener, which hides it
        // whenever the page scrolls.
        final MediaController mc = new MediaController(getActivity());
        final MyVideoView contentPlayer = view.findViewById(R.id.add_content); // intialize the VideoView
        photoFilterLayout = view.findViewById(R.id.photo_filter_button);
        audioFilterLayout = view.findViewById(R.id.audio_filter_button);
        videoFilterLayout = view.findViewById(R.id.video_filter_button);
        textFilterLayout = view.findViewById(R.id.text_filter_button);
        scrollView = view.findViewById(R.id.scrollView);
        swipeContainer = view.findViewById(R.id.swipeContainer);

        mVerified = view.findViewById(R.id.verified);

        photoFilterLayout.setClickable(true);
        // The selected state has to match postContentTypesShown, because filterSelected decides
        // whether to add or remove a type from that state.
        photoFilterLayout.setSelected(true);
        audioFilterLayout.setClickable(true);
        videoFilterLayout.setClickable(true);
        textFilterLayout.setClickable(true);
        photoFilterLayout.setOnClickListener(v -> {
            filterSelected(v);
        });
        audioFilterLayout.setOnClickListener(v -> {
            filterSelected(v);
        });
        videoFilterLayout.setOnClickListener(v -> {
            filterSelected(v);
        });
        textFilterLayout.setOnClickListener(v -> {
            filterSelected(v);
        });

        final RecyclerView feedRecycler = view.findViewById(R.id.compressed_feed);
        mAdapter = new FeedViewExpanderAdapter();
        // The verified badge is hidden only for a signed-in user who is not certified; with nobody
        // signed in it keeps its layout visibility.
        if (cUser != null && !cUser.isCertified()) {
            mVerified.setVisibility(View.GONE);
        }

        // Four columns. Items whose view type is 0 take a 3x3 block and all others take 1x1, so a
        // type-0 item leaves one free column beside it for small items.
        FixedSpannedGridLayoutManager manager = new FixedSpannedGridLayoutManager(SpannedGridLayoutManager.Orientation.VERTICAL, 4);
        manager.setSpanSizeLookup(new SpannedGridLayoutManager.SpanSizeLookup(position -> {
            if (mAdapter.getItemViewType(position) == 0) {
                return new SpanSize(3, 3);
            } else {
                return new SpanSize(1, 1);
            }
        }));

        feedRecycler.setLayoutManager(manager);
        manager.setItemPrefetchEnabled(true);
        // The listener is built on the grid manager but registered on the ScrollView's scroll
        // events, because the grid scrolls inside the ScrollView. For that reason onLoadMore
        // measures the ScrollView itself.
        listener = new EndlessScrollListener(manager) {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
                // Pixels left below the visible area. For example, child bottom 3000, height 1800
                // and scrollY 800 give diff 400, which is within 500, so the next page is
                // requested.
                int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
                if (diff <= 500) {
                    // The guard checks cUser, while the query uses user, which onViewCreated
                    // copies from cUser.
                    if (cUser != null)
                        Post.getUsersPosts(user.getId(), lastPostDocument, POSTS_PAGE_LENGTH, postContentTypesShown, new onSucFail<List<Post>, Exception>() {
                            @Override
                            public void Failure(Exception cause) {
                                Log.d(TAG, "Failed to load posts.");
                            }

                            @Override
                            public void Success(List<Post> posts) {
                                // Pages that arrive after the listener has been stopped are
                                // dropped, so nothing is appended after the last page.
                                if (!isIslastItemReached()) {

                                    mAdapter.appendData(posts);
                                    // Anything shorter than a full page means there are no more
                                    // posts, so paging stops.
                                    if (posts.isEmpty() || posts.size() < POSTS_PAGE_LENGTH) {
                                        stopLoading();
                                    }
                                    if (!posts.isEmpty()) {
                                        // The cursor moves to the last post appended. An empty
                                        // result leaves the previous cursor in place.
                                        lastPostDocument = posts.get(posts.size() - 1).getThisDocumentSnapshot();
                                    }


                                }
                            }
                        });

                }
                // Returns true whether or not a load was started.
                return true;
            }
        };


        // The refresh reloads the first page and re-arms paging, which a short page may have
        // stopped earlier. The spinner is cleared in getUsersPosts.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                getUsersPosts();
                listener.canLoadAgain();
            }
        });
        scrollView.getViewTreeObserver().addOnScrollChangedListener(listener);
        // A second observer on the same scroll events hides the banner's media controller.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                mc.hide();
            }
        });

        feedRecycler.setAdapter(mAdapter);

        final TextView usernameDisplay = view.findViewById(R.id.username_display);
        final TextView nameDisplay = view.findViewById(R.id.name_display);
        final PorterShapeImageView profileImage = view.findViewById(R.id.profile_image);
        followersDisplay = view.findViewById(R.id.num_followers);
        donatorsDisplay = view.findViewById(R.id.num_donators);
        sponsorsDisplay = view.findViewById(R.id.num_sponsors);
        final TextView promoTitle = view.findViewById(R.id.promo_title);
        final View playButton = view.findViewById(R.id.play_button);
        final View contentPlayerContainer = view.findViewById(R.id.content_player_container);

        // The whole header is filled in only when someone is signed in. Otherwise the views keep
        // their layout defaults and the counts get no click handlers.
        if (cUser != null) {
            user = cUser;
            // With a banner reference the video player is set up. Without one, the player's
            // container is removed from its parent.
            if (user.getProfileBannerRefrence() != null) {
                if (user.getPromoTitle() != null) {
                    promoTitle.setText(user.getPromoTitle());
                } else {
                    promoTitle.setText("");
                }
                playButton.setOnClickListener((e) ->
                        contentPlayer.start()
                );
                // The thread only starts the asynchronous download-URL request. The success,
                // failure and cancel listeners it registers do the view work.
                Thread processVideo = new Thread(() ->
                        user.getProfileBannerRefrence().getDownloadUrl()
                                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        Log.d(TAG, "Uri is :" + uri);
                                        contentPlayerContainer.setVisibility(View.VISIBLE);
                                        contentPlayer.setVideoURI(uri); // set the URI of the video
                                        // Moves playback to 1 ms. The prepared listener then
                                        // starts the video as soon as it is ready, without a tap
                                        // on the play button.
                                        contentPlayer.seekTo(1);
                                        contentPlayer.setMediaController(mc);
                                        contentPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                contentPlayer.start();
                                            }
                                        });
                                    }
                                })
                                .addOnFailureListener(e -> {
                                    ((ViewGroup) contentPlayer.getParent().getParent()).removeView((ViewGroup) contentPlayer.getParent());
                                })
                                .addOnCanceledListener(() -> {
                                    ((ViewGroup) contentPlayer.getParent().getParent()).removeView((ViewGroup) contentPlayer.getParent());
                                })
                );

                processVideo.start();

            } else {
                ((ViewGroup) contentPlayer.getParent().getParent()).removeView((ViewGroup) contentPlayer.getParent());
            }
            if (user.getUsername() != null) {
                // The username is shown with an "@" prefix; if it is missing the field is blanked.
                usernameDisplay.setText("@" + user.getUsername());
            } else {
                usernameDisplay.setText("");
            }
            if (user.getFirstName() != null && user.getLastName() != null) {
                // The full name is shown only when both parts exist; otherwise the field is blank.
                nameDisplay.setText(user.getFirstName() + ' ' + user.getLastName());
            } else {
                nameDisplay.setText("");
            }
            if (user.getProfileImageRefrence() != null) {
                // The signature is keyed on the picture hash, so Glide's cache treats a changed
                // hash as a new image even though the storage reference is the same.
                Glide.with(getActivity())
                        .load(user.getProfileImageRefrence())
                        .signature(new ObjectKey(user.getProfilePictureHash()))
                        .apply(new RequestOptions()
                                .centerInside()
                                .placeholder(R.drawable.ic_image_black_24dp))
                        .into(profileImage);
            }
            // Counts are written as plain text. openFanViewer reads these same texts back as
            // integers. A null count leaves the layout's text in place.
            if (user.getFollowers() != null) {
                followersDisplay.setText(user.getFollowers() + "");
            }
            if (user.getDonors() != null) {
                donatorsDisplay.setText(user.getDonors() + "");
            }
            if (user.getSponsors() != null) {
                sponsorsDisplay.setText(user.getSponsors() + "");
            }

            View followersView = view.findViewById(R.id.followers_view);
            View sponsorsView = view.findViewById(R.id.sponsors_view);
            View donatorsView = view.findViewById(R.id.donaters_view);

            // Each count section opens the fan viewer on its own tab.
            followersView.setOnClickListener((event) -> openFanViewer(FanInfoFragment.FOLLOWERS_SECTION));
            sponsorsView.setOnClickListener((event) -> openFanViewer(FanInfoFragment.SPONSOR_SECTION));
            donatorsView.setOnClickListener((event) -> openFanViewer(FanInfoFragment.DONOR_SECTION));
        }


        // The first page is requested on every view creation. With no user, getUsersPosts only
        // stops the spinner.
        getUsersPosts();

        feedRecycler.setOnClickListener(null);
        // The adapter now sends item taps to itemClicked.
        mAdapter.setFeedAdapterItemClickListener(this);

    }

    /**
     * Builds FanInfoFragment for cUser, passing counts parsed from the three count TextViews. It
     * replaces the fragment container and adds a back-stack entry, so Back returns to this
     * profile. It is only wired up when cUser is non-null.
     */
    private void openFanViewer(final @FanInfoFragment.FanSections int section) {
        final FragmentManager fm = getFragmentManager();
        final FanInfoFragment fanInfoFragment = FanInfoFragment
                .openWithSelected(section,
                        cUser.getId(),
                        Integer.valueOf(followersDisplay.getText().toString()),
                        Integer.valueOf(donatorsDisplay.getText().toString()),
                        Integer.valueOf(sponsorsDisplay.getText().toString()));
        fm.beginTransaction()
                .replace(R.id.fragmentContainer, fanInfoFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.profile_own, menu);
    }

    /**
     * Settings opens ProfileSettingsActivity; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(getContext(), ProfileSettingsActivity.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles one content-type filter and reloads from the first page, re-arming the endless
     * listener as a refresh does. The state is read before it is flipped, so a view that was
     * selected gets its type removed.
     */
    private void filterSelected(View view) {
        boolean isSelected = view.isSelected();
        view.setSelected(!isSelected);
        // For example, with only the photo filter selected, tapping video gives [IMAGE, VIDEO],
        // and tapping photo after that gives [VIDEO]. A type is added only when its view was
        // unselected, so as long as selection and list agree the list holds no duplicates.
        if (view.equals(videoFilterLayout)) {
            if (isSelected) {
                postContentTypesShown.remove(PostContentType.VIDEO);
            } else {
                postContentTypesShown.add(PostContentType.VIDEO);
            }
        } else if (view.equals(textFilterLayout)) {
            if (isSelected) {
                postContentTypesShown.remove(PostContentType.TEXT);
            } else {
                postContentTypesShown.add(PostContentType.TEXT);
            }
        } else if (view.equals(audioFilterLayout)) {
            if (isSelected) {
                postContentTypesShown.remove(PostContentType.AUDIO);
            } else {
                postContentTypesShown.add(PostContentType.AUDIO);
            }
        } else if (view.equals(photoFilterLayout)) {
            if (isSelected) {
                postContentTypesShown.remove(PostContentType.IMAGE);
            } else {
                postContentTypesShown.add(PostContentType.IMAGE);
            }
        }
        // Reloading without canLoadAgain would leave paging stopped if the old filter's last page
        // had been short.
        getUsersPosts();
        listener.canLoadAgain();
    }

    /**
     * Loads the first page (a null cursor) with the current filters. It replaces the adapter data
     * rather than appending, resets the paging cursor and ends the refresh spinner. A short first
     * page is all there is, so the endless listener stops. With nobody signed in there is no user,
     * and so nothing to load.
     */
    private void getUsersPosts() {
        if (user == null) {
            swipeContainer.setRefreshing(false);
            return;
        }
        Post.getUsersPosts(user.getId(), null, POSTS_PAGE_LENGTH, postContentTypesShown, new onSucFail<List<Post>, Exception>() {
            @Override
            public void Failure(Exception cause) {
                Log.d(TAG, "Failed to load posts.");
            }

            @Override
            public void Success(List<Post> posts) {
                Log.d(TAG, "" + posts.size());
                mAdapter.updateData(posts);
                // A full page of 50 keeps the listener armed, and the next scroll near the bottom
                // fetches posts after the 50th post's snapshot.
                if (posts.size() < POSTS_PAGE_LENGTH) {
                    listener.stopLoading();
                }
                if (!posts.isEmpty()) {
                    lastPostDocument = posts.get(posts.size() - 1).getThisDocumentSnapshot();
                }
                swipeContainer.setRefreshing(false);

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interface, otherwise attaching throws straight
        // away.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity once the fragment leaves it.
        mListener = null;
    }

    @Override
    public void itemClicked(final View v, final int pos, final Post post) {
        // Dispatches on the id of the view tapped inside an item, together with that item's
        // adapter position and post.
        switch (v.getId()) {
            case R.id.follow_button:
                // cUser follows the post's author. The toast names the author through
                // post.getUser().
                Follow.followUser(cUser.getId(), post.getUserId(), new onSucFail<Void, Exception>() {
                    @Override
                    public void Failure(Exception cause) {
                        // The answer may come after the user has left this screen.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "Unable to follow " + post.getUser().getUsername(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void Success(Void aVoid) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "Followed " + post.getUser().getUsername(), Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case R.id.expand_post_view_parent:
                // Only expand type 0 opens the detail screen. It is added on top of this fragment,
                // not replacing it, under a back-stack entry named after this class.
                if (mAdapter.postViews.get(pos).getExpandType() == 0) {
                    DetailPosts fragment = DetailPosts.openUserPost(cUser.getId(), post.getId());
                    getFragmentManager()
                            .beginTransaction()
                            .add(R.id.fragmentContainer, fragment, fragment.getClass().getSimpleName())
                            .addToBackStack(this.getClass().getSimpleName())
                            .commit();
                }
                break;
            case R.id.post_content_box:
                // Tapping the content box switches that item between compact and expanded in the
                // adapter.
                mAdapter.toggleShrinkExpand(pos);
                break;
            // The three like views share one handler.
            case R.id.heart_icon:
            case R.id.like_amount:
            case R.id.like_clickable:
                Like.likePost(post.getId(), new onSucFail<Void, Exception>() {
                    @Override
                    public void Failure(Exception cause) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "post like failed", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void Success(Void aVoid) {
                        // The local count goes up only after the server reports success.
                        // notifyDataSetChanged then redraws the whole grid to show it.
                        post.setLikes(post.getLikes() + 1);
                        mAdapter.notifyDataSetChanged();
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "post liked", Toast.LENGTH_SHORT).show();
                    }
                });
            default:
                break;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
