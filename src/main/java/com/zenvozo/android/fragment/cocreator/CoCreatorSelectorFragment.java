/*
 * Bottom sheet for picking a co-creator from two tabs, followers and others, each a child fragment
 * in a ViewPager. The children report a tapped user ID through onUserSelected. This sheet forwards
 * that ID to its host activity and then closes itself. The host activity must implement
 * OnFragmentInteractionListener, which onAttach checks. The profile user ID must arrive through
 * newInstance, because the pager adapter is only created when arguments exist.
 */
package com.zenvozo.android.fragment.cocreator;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.zenvozo.android.R;

import java.util.ArrayList;
import java.util.List;

public class CoCreatorSelectorFragment extends BottomSheetDialogFragment implements CoCreatorItemFragmentInteraction {
    // the fragment initialization parameters
    private static final String ARG_USER_ID = "user_id";

    private TextView othersTitle, followersTitle;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private String userId;
    private OnFragmentInteractionListener mListener;
    private CoCreatorViewPager adapter;
    private View cancelButton;



    /**
     * Stores the user ID under ARG_USER_ID; it is later passed to the followers tab.
     */
    public static CoCreatorSelectorFragment newInstance(String userId) {
        CoCreatorSelectorFragment fragment = new CoCreatorSelectorFragment();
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
            // The child fragment manager makes the tab pages children of this sheet, which is what
            // triggers onAttachFragment for them.
            adapter = new CoCreatorViewPager(getChildFragmentManager());
        }
    }

    //build bottom sheet view
    @Nullable
    @Override
    public View onCreateView(@NonNull  LayoutInflater inflater, @Nullable  ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View contentView = View.inflate(getContext(), R.layout.fragment_co_creator_selector, null);
        cancelButton = contentView.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(v -> dismiss());
        viewPager = contentView.findViewById(R.id.search_view_pager);
        // With only two pages, a limit of 3 keeps both tabs alive when switching, so neither list
        // has its view rebuilt and its data requested again.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Switching tabs closes the soft keyboard tied to this sheet's window.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabLayout = contentView.findViewById(R.id.search_tab_layout);
        // Linking the tabs before the adapter is set lets TabLayout build its tabs once setAdapter
        // runs; createCustomtabViews relies on those two tabs existing, so it has to come after
        // setAdapter.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setAdapter(adapter);
        createCustomtabViews(contentView);
        return  contentView;
    }

    //on attach get the references
    @Override
    public void onAttachFragment(Fragment childFragment) {
        // Each page gets this sheet as its click target when attached; that is how a row tap
        // reaches onUserSelected below.
        if (childFragment instanceof FollowersFragment) {
            ((FollowersFragment) childFragment).setsSlectorFragmentListener(this);
        }
        if (childFragment instanceof AllUsersFragment) {
            ((AllUsersFragment) childFragment).setsSlectorFragmentListener(this);
        }
    }

    /**
     * Replaces the default tab content with the custom_search_tab layout, titled FOLLOWERS at
     * index 0 and OTHERS at index 1, matching the order in which getItem returns pages.
     */
    private void createCustomtabViews(View contentView) {
        View followersTabView = LayoutInflater.from(contentView.getContext()).inflate(R.layout.custom_search_tab,null,false);
        followersTitle = followersTabView.findViewById(R.id.display_title);
        followersTitle.setText("FOLLOWERS");


        View othersTabView = LayoutInflater.from(contentView.getContext()).inflate(R.layout.custom_search_tab,null,false);
        othersTitle = othersTabView.findViewById(R.id.display_title);
        othersTitle.setText("OTHERS");

        tabLayout.getTabAt(0).setCustomView(followersTabView);
        tabLayout.getTabAt(1).setCustomView(othersTabView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Fails at attach time when the host does not implement the callback, since a
            // selection would have nowhere to go.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onUserSelected(String cocreator) {
        // After onDetach clears mListener, a selection is ignored and the sheet stays open;
        // otherwise the ID is delivered before dismiss.
        if (mListener != null) {
            mListener.onUserSelected(cocreator);
            dismiss();
        }
    }

    /**
     * Supplies exactly two pages: the followers list for the userId given to newInstance at
     * position 0, and the all-users list at position 1.
     */
    private class CoCreatorViewPager extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        public CoCreatorViewPager(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                        FollowersFragment followersFragment = FollowersFragment.open(userId);
                        mFragmentList.add(0, followersFragment);
                        return followersFragment;
                case 1:
                    AllUsersFragment allUsersFragment = AllUsersFragment.open();
                    mFragmentList.add(1, allUsersFragment);
                    return allUsersFragment;
            }
        return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    public interface OnFragmentInteractionListener {
        void onUserSelected(String cocreator);
    }
}
