/*
 * Shows user IDs for the co-creator picker. The current user's followers come first, and the user
 * IDs of that user's donors are appended after them. Both requests use the ID of
 * home_activity.cUser, not a fragment argument. A tapped row's ID goes to the
 * CoCreatorSelectorFragment set through setsSlectorFragmentListener. The selector sets it when it
 * attaches this child, which happens before the view is built.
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
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.adapters.UserSearchAdapter;
import com.zenvozo.android.models.user.Donor;
import com.zenvozo.android.models.user.Follow;
import com.zenvozo.android.util.FeedImageClickListener;
import com.zenvozo.android.util.onSucFail;

import java.util.ArrayList;
import java.util.List;

public class AllUsersFragment extends Fragment{
    private View view;
    private CoCreatorSelectorFragment mListener;
    private UserSearchAdapter userSearchAdapter;
    public AllUsersFragment() {

    }

    /**
     * Builds an instance with an empty argument Bundle; nothing is read back from it, because the
     * user ID comes from home_activity.cUser.
     */
    public static AllUsersFragment open() {
        AllUsersFragment fragment = new AllUsersFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //setup all users recycler view
        view = inflater.inflate(R.layout.fragment_fan_user_results, container, false);
        RecyclerView usersRecyclerView = view.findViewById(R.id.fan_users_recycle_view);
        userSearchAdapter = new UserSearchAdapter();
        usersRecyclerView.addOnItemTouchListener(new FeedImageClickListener(getContext(), usersRecyclerView, new FeedImageClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View childView, int position) {
                // The touch position indexes straight into the adapter's userIds list, so the row
                // order and that list's order must match; mListener is the parent selector
                // assigned when this page attached.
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


        // Started after the adapter is set on the RecyclerView, so results arriving in the
        // callbacks land in the list being shown.
        populateFollowers();
        return view;
    }

    /**
     * Chains two requests: the donor lookup starts only inside the followers success callback, so
     * when the followers request fails the donors are never fetched and a single Snackbar appears.
     */
    private void populateFollowers() {
        Follow.getFollowers(home_activity.cUser.getId(), new onSucFail<List<String>, Exception>() {
            @Override
            public void Failure(Exception e) {
                Snackbar.make(view, "Unable to get others", Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void Success(List<String> followers) {
                userSearchAdapter.updateData(followers);
                Donor.getUsersDonors(home_activity.cUser.getId(), null, 100, new onSucFail<List<Donor>, Exception>() {
                    @Override
                    public void Failure(Exception e) {
                        Snackbar.make(view, "Unable to get others", Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void Success(List<Donor> donors) {
                        // Each Donor is reduced to its user ID so followers and donors share one
                        // ID list; for example, three donors add three IDs after the followers
                        // already passed to updateData.
                        List<String> userIds = new ArrayList<>();
                        for (Donor person: donors) {
                            userIds.add(person.getUserId());
                        }
                        userSearchAdapter.addData(userIds);
                    }
                });
            }
        });
    }
    public void setsSlectorFragmentListener(CoCreatorSelectorFragment fragment) {
        mListener = fragment;
    }
    public void FanInfoFragment() {
    }
}
