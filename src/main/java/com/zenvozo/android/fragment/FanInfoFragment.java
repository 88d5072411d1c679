/*
 * Shows a tabbed pager of one user's followers and donors, with a count badge on each tab. The
 * factory methods put the open section, the user ID and, optionally, the three counts into the
 * arguments. onCreate reads those arguments, or starts a user lookup when no counts were passed.
 * onCreateView builds the custom tab views, wires the pager through setupViewPager and fills in
 * the counts. The count fields and the tab TextViews are shared between onCreateView and the
 * lookup callback, and whichever finishes second writes the numbers. The nested list fragments
 * each load user IDs into a UserSearchAdapter and open a profile when a row is tapped.
 */
package com.zenvozo.android.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvozo.android.R;
import com.zenvozo.android.adapters.UserSearchAdapter;
import com.zenvozo.android.models.user.Donor;
import com.zenvozo.android.models.user.Follow;
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.util.FeedImageClickListener;
import com.zenvozo.android.util.onSucFail;

import java.util.ArrayList;
import java.util.List;

/**
 * this fragment shows information about your fans and allows you to open all of the folowers and
 * donor
 */
public class FanInfoFragment extends Fragment {
    /**
     * Argument keys for the counts. onCreate checks only whether the followers key is present to
     * decide that all three counts were passed.
     */
    private static final String ARG_NUMBER_DONATORS = "number_donators";
    private static final String ARG_NUMBER_FOLLOWERS = "number_followers";
    private static final String ARG_NUMBER_SPONSORS = "number_sponsors";

    /**
     * These section values are page indices. They match the order of the addFrag calls in
     * setupViewPager and are passed straight to setCurrentItem.
     */
    public static final int FOLLOWERS_SECTION = 0;
    public static final int DONOR_SECTION = 1;
    public static final int SPONSOR_SECTION = 2;
    public static final String ARG_OPEN_SECTION = "open_section";
    public static final String ARG_USER_ID = "user_id";

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TextView donorsNumber;
    private TextView donorsTitle;
    private TextView followersNumber;
    private TextView followersTitle;
    private TextView sponsorsNumber;
    private TextView sponsorsTitle;
    private String userId;
    private int openSection;
    private ViewPagerAdapter adapter;
    /**
     * The counts are boxed so that null means not known yet. Both onCreateView and the lookup
     * callback test numberFollowers alone as the signal for all three counts.
     */
    private Integer numberFollowers;
    private Integer numberDonators;
    private Integer numberSponsors;


    /**
     * This method allows you to open this fragment with the tab selected and display the proper
     * Users
     *
     * @param openSection The tab that you want open on
     * @param userId      The user ID that the fan populator will load content on
     * @return The fan populator.
     */
    public static FanInfoFragment openWithSelected (@FanSections int openSection, String userId) {
        // This overload leaves the count keys out, which makes onCreate fetch the counts through
        // User.getUser.
        FanInfoFragment fan = new FanInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_OPEN_SECTION, openSection);
        bundle.putString(ARG_USER_ID, userId);
        fan.setArguments(bundle);
        return fan;
    }

    /**
     * This method lets you pass the fan counts directly. Otherwise
     * they are loaded from the user.
     *
     * @param openSection      the fragment tab that is open. (Followers, Donor, Sponsor)
     * @param userId           The user id that populates the Fan pager
     * @param numberFollowers  The amount of followers you have.
     * @param numberDonators   The amount of donors you have.
     * @param numberSponsors   The amount of sponsors you have.
     * @return The fan populator.
     */
    public static FanInfoFragment openWithSelected (@FanSections int openSection, String userId,
                                                    int numberFollowers, int numberDonators,
                                                    int numberSponsors) {
        // All three counts go in together, because onCreate reads the donor and sponsor keys
        // whenever the followers key is present.
        FanInfoFragment fan = new FanInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_OPEN_SECTION, openSection);
        bundle.putString(ARG_USER_ID, userId);
        bundle.putInt(ARG_NUMBER_FOLLOWERS, numberFollowers);
        bundle.putInt(ARG_NUMBER_DONATORS, numberDonators);
        bundle.putInt(ARG_NUMBER_SPONSORS, numberSponsors);
        fan.setArguments(bundle);
        return fan;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so state reaches a
     * new instance only through the arguments bundle.
     */
    public FanInfoFragment () {
        // Required empty public constructor
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getInt returns 0 for a missing key, so without a section argument the pager
            // opens on page 0, the followers page.
            openSection = getArguments().getInt(ARG_OPEN_SECTION);
            userId = getArguments().getString(ARG_USER_ID);
            if (getArguments().containsKey(ARG_NUMBER_FOLLOWERS)) {
                numberFollowers = getArguments().getInt(ARG_NUMBER_FOLLOWERS);
                numberDonators = getArguments().getInt(ARG_NUMBER_DONATORS);
                numberSponsors = getArguments().getInt(ARG_NUMBER_SPONSORS);
            } else {
                // The counts arrive asynchronously; a view built before this returns shows 0
                // until they do. Failure leaves all three counts null.
                User.getUser(userId, new onSucFail<User, Exception>() {
                    @Override
                    public void Success (User user) {
                        // A user without a document arrives as null and leaves the counts unset.
                        if (user == null) return;
                        // A null count from the user becomes 0, and intValue narrows the value to
                        // int for display.
                        numberFollowers = user.getFollowers() == null ? 0 : user.getFollowers().intValue();
                        numberDonators = user.getDonors() == null ? 0 : user.getDonors().intValue();
                        numberSponsors = user.getSponsors() != null ? user.getSponsors().intValue() : 0;
                        // Tab views built while the lookup ran take the loaded counts.
                        if (followersNumber != null) {
                            sponsorsNumber.setText(String.valueOf(numberSponsors));
                            donorsNumber.setText(String.valueOf(numberDonators));
                            followersNumber.setText(String.valueOf(numberFollowers));
                        }
                    }

                    @Override
                    public void Failure (Exception e) {

                    }
                });
            }
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The three tab badges are built here, and the stored counts or the lookup result
        // overwrite their initial 0s.
        View view = inflater.inflate(R.layout.fragment_fan_info, container, false);
        viewPager = view.findViewById(R.id.fan_view_pager);
        tabLayout = view.findViewById(R.id.fan_tab_layout);
        // The tab layout is linked before the pager has an adapter. It rebuilds its tabs from the
        // page titles once setupViewPager sets the adapter, and the getTabAt calls below depend on
        // that having happened.
        tabLayout.setupWithViewPager(viewPager);
        // The tab layout is inflated with no parent because the tab adopts it later as its custom
        // view. Each of the three tabs gets its own inflation, so each pair of TextViews is
        // separate.
        View donorFanTab = LayoutInflater.from(view.getContext()).inflate(
                R.layout.custom_fan_slider_tab, null, false
        );

        donorsNumber = donorFanTab.findViewById(R.id.display_number);
        donorsTitle = donorFanTab.findViewById(R.id.display_title);
        donorsTitle.setText(R.string.donors);
        donorsNumber.setText("0");

        View followerFanTab = LayoutInflater.from(view.getContext()).inflate(
                R.layout.custom_fan_slider_tab, null, false
        );

        followersNumber = followerFanTab.findViewById(R.id.display_number);
        followersTitle = followerFanTab.findViewById(R.id.display_title);
        followersTitle.setText(R.string.followers);
        followersNumber.setText("0");

        View sponsorFanTab = LayoutInflater.from(view.getContext()).inflate(
                R.layout.custom_fan_slider_tab, null, false
        );

        sponsorsNumber = sponsorFanTab.findViewById(R.id.display_number);
        sponsorsTitle = sponsorFanTab.findViewById(R.id.display_title);
        sponsorsTitle.setText(R.string.sponsors);
        sponsorsNumber.setText("0");

        setupViewPager(viewPager);

        // Tab indices follow the page order from setupViewPager: 0 is followers, 1 is donors and 2
        // is sponsors. These calls must come after setupViewPager, because the tabs only exist
        // once the adapter is set.
        tabLayout.getTabAt(0).setCustomView(followerFanTab);
        tabLayout.getTabAt(1).setCustomView(donorFanTab);
        tabLayout.getTabAt(2).setCustomView(sponsorFanTab);

        // Counts not set yet keep the 0s above until the user lookup sets them.
        if (numberFollowers != null) {
            sponsorsNumber.setText(String.valueOf(numberSponsors));
            donorsNumber.setText(String.valueOf(numberDonators));
            followersNumber.setText(String.valueOf(numberFollowers));
        }

        // the sponsors tab is not shown
        tabLayout.removeTabAt(2);

        // Selects the page for the requested section, and the linked tab layout follows the
        // pager's position.
        viewPager.setCurrentItem(openSection);

        return view;
    }
    /**
     * Runs on every view creation, so each time the pager gets a new adapter and new page
     * fragments built from userId.
     */
    private void setupViewPager (ViewPager viewPager) {
        // Pages are added in tab order; reordering these calls breaks the index mapping used by
        // openSection and the custom tab views. The pages are this fragment's children, so they
        // go and come back with its view.
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFrag(FollowersFragment.open(userId), "Followers");
        adapter.addFrag(DonorsFragment.open(userId), "Donors");
        adapter.addFrag(new SponsorsFragment(), "Sponsors");
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps the page fragments and their titles in two parallel lists. addFrag keeps the lists in
     * step, and one position indexes both of them.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter (FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem (int position) {
            // Returns the stored instance for this position rather than creating a new fragment.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount () {
            return mFragmentList.size();
        }

        public void addFrag (Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
            // Tells the pager, and through it the linked tab layout, that the page count has
            // changed.
            notifyDataSetChanged();
        }

        @Override
        public CharSequence getPageTitle (int position) {
            // These titles label the default tabs, which onCreateView then replaces with the
            // custom count views.
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Marker annotation for the section parameter of openWithSelected. It declares no members.
     */
    public @interface FanSections {

    }

    /**
     * Overrides nothing, so the default onCreateView supplies no content view for this page.
     */
    public static class SponsorsFragment extends Fragment {
    }

    /**
     * Page listing a user's donors. It reads the user ID from its arguments, asks
     * Donor.getUsersDonors for that user and shows each donor's user ID in a vertical list.
     */
    public static class DonorsFragment extends Fragment {
        private UserSearchAdapter userSearchAdapter;
        private View view;
        private String userId;

        /**
         * Passes the user ID under the same ARG_USER_ID key that onCreate reads back.
         */
        public static DonorsFragment open (String userId) {
            DonorsFragment fragment = new DonorsFragment();
            Bundle bundle = new Bundle();
            bundle.putString(ARG_USER_ID, userId);
            fragment.setArguments(bundle);

            return fragment;
        }

        public void DonorsFragment () {
        }

        @Override
        public void onCreate (Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                userId = getArguments().getString(ARG_USER_ID);
            }

        }

        @Nullable
        @Override
        public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                  @Nullable Bundle savedInstanceState) {
            // The view is kept in a field so that the failure callback has an anchor for its
            // Snackbar.
            view = inflater.inflate(R.layout.fragment_fan_user_results, container, false);
            RecyclerView usersRecyclerView = this.view.findViewById(R.id.fan_users_recycle_view);
            userSearchAdapter = new UserSearchAdapter();
            // A tap reads userSearchAdapter.userIds at the tapped position, so that list must line
            // up with the rows the adapter shows.
            usersRecyclerView.addOnItemTouchListener(
                    new FeedImageClickListener(getContext(), usersRecyclerView,
                            new FeedImageClickListener.OnItemClickListener() {
                                @Override
                                public void onItemClick (View view, int position) {
                                    // The profile replaces the fan screen, in its own manager.
                                    getParentFragment().getFragmentManager().beginTransaction().replace(
                                            R.id.fragmentContainer,
                                            OtherProfileFragment.newInstance(userSearchAdapter.userIds
                                                    .get(position))
                                    ).addToBackStack(null).commit();
                                }

                                @Override
                                public void onLongItemClick (View view, int position) {

                                }

                                @Override
                                public void onDoubleTap (View view, int position) {

                                }
                            }));
            usersRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,
                    false));
            usersRecyclerView.setAdapter(userSearchAdapter);
            // The fetch runs on every view creation, so returning to this page reloads the donors.
            populateDonors();
            return this.view;
        }

        private void populateDonors () {
            Donor.getUsersDonors(userId, null, null,
                    new onSucFail<List<Donor>, Exception>() {
                        @Override
                        public void Failure (Exception e) {
                            Log.d("Donation Select frag", "Unable to get user donors", e);
                            // Uses the view saved in onCreateView, as getView returns null once the
                            // view is destroyed.
                            Snackbar.make(view, "Unable to get donors", Snackbar.LENGTH_SHORT).show();
                        }

                        @Override
                        public void Success (List<Donor> donors) {
                            // Maps each donor to its donor user ID, keeping order and any repeats,
                            // then replaces the adapter's data with the IDs.
                            List<String> donorsIds = new ArrayList<>();
                            for (Donor donor : donors) {
                                donorsIds.add(donor.getDonorUserId());
                            }

                            userSearchAdapter.updateData(donorsIds);
                        }
                    });
        }
    }

    /**
     * Page listing a user's followers. It works like DonorsFragment, except that
     * Follow.getFollowers already returns user IDs, which go to the adapter unchanged.
     */
    public static class FollowersFragment extends Fragment {
        public void FanInfoFragment () {
        }

        private UserSearchAdapter userSearchAdapter;
        private View view;
        private String userId;

        public static FollowersFragment open (String userId) {
            FollowersFragment fragment = new FollowersFragment();
            Bundle bundle = new Bundle();
            bundle.putString(ARG_USER_ID, userId);
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public void onCreate (Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                userId = getArguments().getString(ARG_USER_ID);
            }

        }

        @Nullable
        @Override
        public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                  @Nullable Bundle savedInstanceState) {
            // The inflated view is kept in a field as the Snackbar anchor used by
            // populateFollowers.
            view = inflater.inflate(R.layout.fragment_fan_user_results, container, false);
            RecyclerView usersRecyclerView = this.view.findViewById(R.id.fan_users_recycle_view);
            userSearchAdapter = new UserSearchAdapter();
            // Opening a profile depends on userSearchAdapter.userIds matching the displayed rows
            // by position.
            usersRecyclerView.addOnItemTouchListener(
                    new FeedImageClickListener(getContext(), usersRecyclerView,
                            new FeedImageClickListener.OnItemClickListener() {
                                @Override
                                public void onItemClick (View view, int position) {
                                    // The profile replaces the fan screen, in its own manager.
                                    getParentFragment().getFragmentManager().beginTransaction().replace(
                                            R.id.fragmentContainer,
                                            OtherProfileFragment.newInstance(userSearchAdapter.userIds
                                                    .get(position))
                                    ).addToBackStack(null).commit();
                                }

                                @Override
                                public void onLongItemClick (View view, int position) {

                                }

                                @Override
                                public void onDoubleTap (View view, int position) {

                                }
                            }));
            usersRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,
                    false));
            usersRecyclerView.setAdapter(userSearchAdapter);
            // The followers are reloaded each time this page's view is created.
            populateFollowers();
            return this.view;
        }

        private void populateFollowers () {
            // The result list is handed to the adapter as it is, replacing any earlier data.
            Follow.getFollowers(userId, new onSucFail<List<String>, Exception>() {
                @Override
                public void Failure (Exception e) {
                    Snackbar.make(view, "Unable to get followers", Snackbar.LENGTH_SHORT).show();
                }

                @Override
                public void Success (List<String> followers) {
                    userSearchAdapter.updateData(followers);
                }
            });
        }
    }
}
