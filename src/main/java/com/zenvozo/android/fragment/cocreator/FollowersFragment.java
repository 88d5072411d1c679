/*
 * Lists the follower IDs of the user passed to open and forwards a tapped ID to the
 * CoCreatorSelectorFragment registered through setsSlectorFragmentListener. open stores the ID in
 * the arguments, and onCreate reads it back. onCreateView then builds the list and starts the
 * single followers request that fills it.
 */
package com.zenvozo.android.fragment.cocreator;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvozo.android.R;
import com.zenvozo.android.adapters.UserSearchAdapter;
import com.zenvozo.android.models.user.Follow;
import com.zenvozo.android.util.FeedImageClickListener;
import com.zenvozo.android.util.onSucFail;

import java.util.List;

//responsible for displaying users followers to ref for co-creators
public class FollowersFragment extends Fragment {

    private static final String ARG_USER_ID = "user_id";
    private String userId;
    private View view;
    private CoCreatorSelectorFragment mListener;
    private UserSearchAdapter userSearchAdapter;
    public FollowersFragment() {

    }

    public static FollowersFragment open(String userId) {
        FollowersFragment fragment = new FollowersFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments userId stays null, and that null is what the followers request
        // receives.
        if (getArguments() != null) {
            userId = getArguments().getString(ARG_USER_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //setup followers recycler view
        view = inflater.inflate(R.layout.fragment_fan_user_results, container, false);
        RecyclerView usersRecyclerView = view.findViewById(R.id.fan_users_recycle_view);
        userSearchAdapter = new UserSearchAdapter();
        usersRecyclerView.addOnItemTouchListener(new FeedImageClickListener(getContext(), usersRecyclerView, new FeedImageClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View childView, int position) {
                // Position maps directly into the adapter's userIds; the selector then forwards
                // the ID to its host and closes the sheet.
                mListener.onUserSelected(userSearchAdapter.userIds.get(position));
            }

            @Override
            public void onDoubleTap(View childView, int position) {

            }

            @Override
            public void onLongItemClick(View childView, int position) {


            }
        }));
        usersRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        usersRecyclerView.setAdapter(userSearchAdapter);


        // Runs on every view creation, so a recreated view loads the followers again into its new
        // adapter.
        populateFollowers();
        return view;
    }

    private void populateFollowers() {
        // Success hands the ID list to updateData; failure only shows a long Snackbar on this
        // fragment's view and leaves the list unchanged.
        Follow.getFollowers(userId, new onSucFail<List<String>, Exception>() {
            @Override
            public void Failure(Exception e) {
                Snackbar.make(view, "Unable to get followers", Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void Success(List<String> followers) {
                userSearchAdapter.updateData(followers);
            }
        });
    }
    /**
     * Called by CoCreatorSelectorFragment.onAttachFragment when this page attaches, before
     * onCreateView runs.
     */
    public void setsSlectorFragmentListener(CoCreatorSelectorFragment fragment) {
        mListener = fragment;
    }
    public void FanInfoFragment() {
    }

}
