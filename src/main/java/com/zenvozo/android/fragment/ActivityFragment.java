/*
 * Shows the signed-in user's activity feed as a vertical list. It creates the feed adapter and
 * asks for the feed at once when the view is built. A successful answer passes the list to the
 * adapter, and a failed one shows a toast if the fragment still has a context. A tapped post or
 * profile replaces this fragment in the shared container and goes on the back stack, so Back
 * returns to the feed.
 */
package com.zenvozo.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zenvozo.android.R;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.adapters.ActivityFeedAdapter;
import com.zenvozo.android.models.activity.Activity;
import com.zenvozo.android.util.onSucFail;

import java.util.List;
import java.util.Objects;

public class ActivityFragment extends Fragment {
    public static final String TAG = "Activity Fragment";

    /**
     * Takes no arguments, so the fragment carries no saved state of its own.
     */
    public static ActivityFragment newInstance() { return new ActivityFragment(); }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // onCreate runs after the fragment is attached, so getActivity below normally returns the
        // host; if it were null, requireNonNull would throw.
        super.onCreate(savedInstanceState);

        // Tell the Activity that no options should be shown
        Objects.requireNonNull(getActivity()).invalidateOptionsMenu();
        // Hides any menu items this fragment would add, alongside the menu rebuild asked of the
        // activity.
        setMenuVisibility(false); // Tell the fragment not to use the menu
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_activity, container, false);

        RecyclerView activityFeedView = view.findViewById(R.id.activity_feed);
        // Clicked posts and profiles open in the fragment container
        final ActivityFeedAdapter feedAdapter = new ActivityFeedAdapter(getContext(), new ActivityFeedAdapter.AdapterInterface() {
            @Override
            public void postClicked(String postId) {
                // replace with addToBackStack lets Back undo the swap and show this feed again.
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, DetailPosts.openPost(postId))
                        .addToBackStack(null)
                        .commit();

            }

            @Override
            public void profileClicked(String userId) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, OtherProfileFragment.newInstance(userId))
                        .addToBackStack(null)
                        .commit();
            }
        });

        // Get the activity; with nobody signed in there is none to get
        if (home_activity.cUser != null) Activity.getActivityFeed(home_activity.cUser.getId(), null, 100, new onSucFail<List<Activity>, Exception>() {
            @Override
            public void Success(List<Activity> data) {
                // The adapter gets the whole list at once, so until the answer comes the list
                // shows whatever the adapter started with.
                feedAdapter.updateData(data);
            }

            @Override
            public void Failure(Exception error) {
                // Unable to fetch the activity information; the answer may come after the user has
                // left this screen.
                if (getContext() != null)
                    Toast.makeText(getContext(), "Unable to get activity please try again", Toast.LENGTH_LONG).show();
                // The error is logged even when the toast is skipped because the fragment has no
                // context.
                Log.e(TAG, "Unable to get activity feed", error);
            }
        });

        // The request above is asynchronous, so it may answer before or after this line; either
        // way updateData reaches the same adapter object.
        activityFeedView.setAdapter(feedAdapter);
        // A vertical, non-reversed layout puts the first item of the feed at the top.
        activityFeedView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        return view;
    }
}
