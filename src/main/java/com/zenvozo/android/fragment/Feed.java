/*
 * Shows the main feed of posts in a span grid, with content-type filter buttons, pull to refresh,
 * endless paging and actions on each post. getFeeds loads a first page of 50 with a null cursor
 * and replaces the adapter data, while the scroll listener's onLoadMore continues from
 * lastPostDocument and appends. Both loaders read the shared postContentTypesShown filter list and
 * update the cursor, and stopLoading and canLoadAgain gate further paging. The host activity must
 * implement OnFragmentInteractionListener or onAttach throws. itemClicked routes taps by view ID
 * to a profile, the donation picker, a like, a follow, an expand toggle or a detail screen.
 */
package com.zenvozo.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.arasthel.spannedgridlayoutmanager.SpanSize;
import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager;
import com.google.firebase.firestore.DocumentSnapshot;
import com.zenvozo.android.R;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.adapters.FeedViewExpanderAdapter;
import com.zenvozo.android.fragment.donation.DonationSelectFragment;
import com.zenvozo.android.models.like.Like;
import com.zenvozo.android.models.post.Post;
import com.zenvozo.android.models.post.PostType;
import com.zenvozo.android.models.user.Donation;
import com.zenvozo.android.models.user.Follow;
import com.zenvozo.android.util.onSucFail;
import com.zenvozo.android.views.EndlessScrollListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A {@link Fragment} showing the main feed of posts.
 */
public class Feed extends Fragment implements FeedViewExpanderAdapter.FeedAdapterItemClickListener {
    private static final String TAG = "Feed Fragment";
    /**
     * Paging cursor holding the snapshot of the last post on the most recent page. Both loaders
     * set it, and only from a non-empty page.
     */
    private DocumentSnapshot lastPostDocument;
    private OnFragmentInteractionListener mListener;
    private SpannedGridLayoutManager uLayoutManager;
    private FeedViewExpanderAdapter mAdapter;
    /**
     * Starts with images only, matching the photo filter that onViewCreated preselects. It is
     * copied into an ArrayList because filterSelected adds to it and removes from it.
     */
    private List<PostType.PostContentType> postContentTypesShown =
            new ArrayList<>(Collections.singletonList(PostType.PostContentType.IMAGE));
    private EndlessScrollListener listener;
    private SwipeRefreshLayout swipeContainer;
    private View photoFilterLayout;
    private View audioFilterLayout;
    private View videoFilterLayout;
    private View textFilterLayout;

    /**
     * mListener is null before onAttach and after onDetach, and then these forwards do nothing.
     */
    private void hideAppLogo () {
        if (mListener != null)
            mListener.hideAppLogo();
    }

    private void onClickSearch (View v) {
        if (mListener != null)
            mListener.onClickSearch(v);
    }

    public Feed () {
    }


    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
        // The adapter is created once per fragment instance, and onViewCreated attaches it to each
        // new RecyclerView.
        mAdapter = new FeedViewExpanderAdapter();
        mAdapter.setFeedAdapterItemClickListener(this);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        hideAppLogo();
        inflater.inflate(R.menu.search, menu);
        //Find the View which will represent the search menu option.
        MenuItem searchItem = menu.findItem(R.id.searchBox);
        // Replaces the menu item with the search layout. Taps on both the icon and the text field
        // are forwarded to the host's onClickSearch.
        searchItem.setActionView(R.layout.view_edittext_search);
        View searchBar = searchItem.getActionView();
        searchBar.findViewById(R.id.input_search).setOnClickListener(this::onClickSearch);
        searchBar.findViewById(R.id.search_edit_text).setOnClickListener(this::onClickSearch);
    }


    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case R.id.open_activity:
                // Uses add rather than replace, so the feed stays underneath, and the back stack
                // entry lets Back remove the activity screen.
                getFragmentManager().beginTransaction().add(R.id.fragmentContainer,
                        ActivityFragment.newInstance()).addToBackStack(null).commit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onViewCreated (View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        photoFilterLayout = view.findViewById(R.id.photo_filter_button);
        audioFilterLayout = view.findViewById(R.id.audio_filter_button);
        videoFilterLayout = view.findViewById(R.id.video_filter_button);
        textFilterLayout = view.findViewById(R.id.text_filter_button);

        swipeContainer = view.findViewById(R.id.swipeContainer);

        photoFilterLayout.setClickable(true);
        // The photo filter starts selected to match the initial IMAGE entry in
        // postContentTypesShown.
        photoFilterLayout.setSelected(true);

        audioFilterLayout.setClickable(true);

        videoFilterLayout.setClickable(true);

        textFilterLayout.setClickable(true);

        photoFilterLayout.setOnClickListener(this::filterSelected);
        audioFilterLayout.setOnClickListener(this::filterSelected);
        videoFilterLayout.setOnClickListener(this::filterSelected);
        textFilterLayout.setOnClickListener(this::filterSelected);

        RecyclerView feedView = view.findViewById(R.id.compressed_feed);

        // The grid has 4 columns. Items of view type 0 take 3 by 3 cells and all other items take
        // 1 by 1, so a type-0 item leaves one column beside it for small items.
        uLayoutManager = new SpannedGridLayoutManager(
                SpannedGridLayoutManager.Orientation.VERTICAL, 4);
        uLayoutManager.setSpanSizeLookup(
                new SpannedGridLayoutManager.SpanSizeLookup(position -> {
                    if (mAdapter.getItemViewType(position) == 0) {
                        return new SpanSize(3, 3);
                    } else
                        return new SpanSize(1, 1);
                }));

        listener = new EndlessScrollListener(uLayoutManager) {
            @Override
            public boolean onLoadMore (int page, int totalItemsCount) {
                // Pages hold 50 posts, the same size getFeeds uses, and this call continues after
                // the cursor with the current filters.
                Post.getPostsMainFeed(lastPostDocument, 50, postContentTypesShown,
                        new onSucFail<List<Post>, Exception>() {
                            @Override
                            public void Success (List<Post> posts) {
                                Log.d(TAG,
                                        " The Active loader loaded more posts " + posts.size());
                                mAdapter.appendData(posts);
                                // A page of fewer than 50 posts, including an empty one, means the
                                // end was reached, so paging stops until canLoadAgain is called.
                                // For example, a page of 12 posts stops it.
                                if (posts.isEmpty() || posts.size() < 50) {
                                    stopLoading();
                                }
                                if (!posts.isEmpty()) {
                                    lastPostDocument = posts.get(posts.size() - 1)
                                            .getThisDocumentSnapshot();
                                }

                            }

                            @Override
                            public void Failure (Exception e) {
                                Log.d(TAG, "Failed to load posts.");
                            }
                        });

                // Returns true as soon as the request is sent, before any result arrives.
                return true;
            }
        };


        feedView.setLayoutManager(uLayoutManager);
        feedView.addOnScrollListener(listener);
        feedView.setAdapter(mAdapter);
        // A refresh reloads from the start and re-enables paging that a short page may have
        // stopped.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh () {
                getFeeds();
                listener.canLoadAgain();
            }
        });

        // The first page loads when the view is created.
        getFeeds();
        // Sets the whole activity window to pan rather than resize for the keyboard. The setting
        // stays on the window after this fragment has gone.
        getActivity().getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }


    /**
     * Reads the selected state before toggling it: a filter that was selected has its type
     * removed, and one that was not has its type added. As long as the list starts in step with
     * the selected views, as onViewCreated sets them, each type appears at most once.
     */
    private void filterSelected (View view) {
        boolean selected = view.isSelected();
        view.setSelected(!selected);
        if (view.equals(videoFilterLayout)) {
            if (selected)
                postContentTypesShown.remove(PostType.PostContentType.VIDEO);
            else
                postContentTypesShown.add(PostType.PostContentType.VIDEO);
        } else if (view.equals(textFilterLayout)) {
            if (selected)
                postContentTypesShown.remove(PostType.PostContentType.TEXT);
            else
                postContentTypesShown.add(PostType.PostContentType.TEXT);
        } else if (view.equals(audioFilterLayout)) {
            if (selected)
                postContentTypesShown.remove(PostType.PostContentType.AUDIO);
            else
                postContentTypesShown.add(PostType.PostContentType.AUDIO);
        } else if (view.equals(photoFilterLayout)) {
            if (selected)
                postContentTypesShown.remove(PostType.PostContentType.IMAGE);
            else
                postContentTypesShown.add(PostType.PostContentType.IMAGE);
        }
        // Any filter change reloads the feed from the first page and, as a refresh does,
        // re-enables endless loading that a short page may have stopped.
        getFeeds();
        listener.canLoadAgain();
    }

    private void getFeeds () {
        // A null cursor starts the query from the beginning; the result replaces the adapter data
        // rather than appending. A first page shorter than 50 is the whole feed, so endless
        // loading stops, as it does after a short later page.
        Post.getPostsMainFeed(null, 50, postContentTypesShown,
                new onSucFail<List<Post>, Exception>() {
                    @Override
                    public void Success (List<Post> posts) {
                        Log.d(TAG, posts.size() + "");
                        if (!posts.isEmpty())
                            lastPostDocument = posts.get(posts.size() - 1).getThisDocumentSnapshot();
                        mAdapter.updateData(posts);
                        if (posts.size() < 50)
                            listener.stopLoading();

                        if (swipeContainer != null)
                            swipeContainer.setRefreshing(false);
                    }

                    @Override
                    public void Failure (Exception e) {
                        Log.d(TAG, "Failed to load posts.");
                        // A failed pull to refresh ends its spinner and says so. A later failure
                        // of one post's author or like lookup finds no refresh running.
                        if (swipeContainer != null && swipeContainer.isRefreshing()) {
                            swipeContainer.setRefreshing(false);
                            if (getContext() != null)
                                Toast.makeText(getContext(), "Unable to refresh the feed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    @Override
    public void onAttach (Context context) {
        super.onAttach(context);

        // The host activity must implement the listener. Any other context fails at attach time.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach () {
        super.onDetach();
        // Cleared so that the forwards do nothing once the host is gone.
        mListener = null;
    }


    /**
     * Shows the donation picker as a child dialog for one post. When an amount is picked, it sends
     * a donation from the current user, with the amount multiplied by 10 and rounded; for example,
     * 2.5 becomes 25.
     */
    public void openDonationPicker (String postId) {
        DonationSelectFragment donationSelectFragment = DonationSelectFragment.openPost(postId);
        donationSelectFragment.setOnDonationClicked((amount) -> {
            Toast.makeText(getContext(),
                    String.format("You selected %s amount", amount.getFormattedAmount()),
                    Toast.LENGTH_SHORT).show();
            Donation.donateToPost(postId, home_activity.cUser.getId(),
                    Math.round(amount.getAmount() * 10), "CUSTOMER",
                    new onSucFail<String, Exception>() {
                        @Override
                        public void Success (String s) {
                            // The answer may come after the user has left this screen.
                            if (getContext() != null)
                                Toast.makeText(getContext(), "Donated To post Successfully",
                                        Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void Failure (Exception e) {
                            if (getContext() != null)
                                Toast.makeText(getContext(), "Unable to donate to post",
                                        Toast.LENGTH_LONG)
                                        .show();
                        }
                    });
        });
        // The dialog is shown through the child fragment manager, tagged with its class name.
        donationSelectFragment.show(this.getChildFragmentManager(), donationSelectFragment.getClass()
                .getSimpleName());
    }

    @Override
    public void onResume () {
        super.onResume();
        // Hides the logo again each time the feed returns to the foreground.
        hideAppLogo();
    }

    @Override
    public void itemClicked (View v, int position, Post post) {
        // Several view IDs map to each action, so the icon, the count and the surrounding
        // clickable area all do the same thing.
        switch (v.getId()) {
            case R.id.username_display:
            case R.id.name_display:
            case R.id.profile_image:
                // Uses replace with a back stack entry, so Back returns to the feed.
                getFragmentManager().beginTransaction().replace(
                        R.id.fragmentContainer,
                        OtherProfileFragment.newInstance(post.getUserId())
                ).addToBackStack(null).commit();
                break;
            case R.id.donation_icon:
            case R.id.donation_amount:
            case R.id.donation_clickable:
                openDonationPicker(post.getId());
                break;
            case R.id.heart_icon:
            case R.id.like_amount:
            case R.id.like_clickable:
                Like.likePost(post.getId(), new onSucFail<Void, Exception>() {
                    @Override
                    public void Success (Void aVoid) {
                        // The like count is raised locally only after the server confirms the
                        // like, and then the whole adapter is redrawn.
                        post.setLikes(post.getLikes() + 1);
                        mAdapter.notifyDataSetChanged();
                        // The answer may come after the user has left this screen.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "post liked", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void Failure (Exception e) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "post like failed", Toast.LENGTH_SHORT)
                                    .show();
                    }
                });
                break;
            case R.id.follow_button:
                // Follows the post's author as the current user held in home_activity.cUser.
                Follow.followUser(home_activity.cUser.getId(), post.getUserId(),
                        new onSucFail<Void, Exception>() {
                            @Override
                            public void Success (Void aVoid) {
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(),
                                            "Followed " + post.getUser().getUsername(),
                                            Toast.LENGTH_SHORT)
                                            .show();
                            }

                            @Override
                            public void Failure (Exception e) {
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(),
                                            "Unable to follow " + post.getUser().getUsername(),
                                            Toast.LENGTH_SHORT).show();
                            }
                        });
                break;
            case R.id.post_content_box:
                // Toggles the item's size, then scrolls to it so it stays in view after the layout
                // changes.
                mAdapter.toggleShrinkExpand(position);
                uLayoutManager.scrollToPosition(position);
                break;
            case R.id.expand_post_view_parent:
                // Open the detail post only when the item's expand type is 0.
                if (mAdapter.postViews.get(position).getExpandType() == 0) {
                    DetailPosts detailPost = DetailPosts.openFeedPost(post.getId());
                    getFragmentManager().beginTransaction().replace(
                            R.id.fragmentContainer, detailPost, detailPost.getClass()
                                    .getSimpleName()
                    ).addToBackStack(getClass().getSimpleName()).commit();
                }
                break;
        }
    }


    /**
     * Callbacks the host activity provides. The feed calls them only while it is attached.
     */
    public interface OnFragmentInteractionListener {
        public void hideAppLogo ();

        public void onClickSearch (View v);
    }
}
