package com.zenvozo.android.money;

import static com.zenvozo.android.money.Money.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenvozo.android.R;
import com.zenvozo.android.TestApp;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.fragment.ActivityFragment;
import com.zenvozo.android.fragment.FanInfoFragment;
import com.zenvozo.android.fragment.OtherProfileFragment;
import com.zenvozo.android.fragment.OwnProfile;
import com.zenvozo.android.fragment.search.SearchQueryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Jobs 13 (own profile), 14 (another user's profile), 17 (notifications) and 28 (search). */
@RunWith(RobolectricTestRunner.class)
public class ProfilesNotificationsSearchTest {
    private home_activity home;
    private View root;

    @Before
    public void setUp() {
        TestApp.boot();
        putPost("p1", 0, null); // bob's image post, and users/bob
        home = signedInHome();
        root = home.getWindow().getDecorView();
    }

    @Test
    public void ownProfileShowsTheUsersPostsByTypeCountsAndFollowers() {
        put("users/" + uid(), "id", uid(), "username", "ann", "firstName", "Ann", "lastName", "Lee",
                "followers", 1, "donors", 3);
        post("a1", uid(), "IMAGE");
        post("a2", uid(), "TEXT");
        put("follows/f1", "userId", uid(), "followerUserId", "bob");

        click(root, R.id.navigation_profile);
        View profile = current(OwnProfile.class).getView();
        assertEquals("@ann", text(profile, R.id.username_display));
        assertEquals("1", text(profile, R.id.num_followers));
        assertEquals("3", text(profile, R.id.num_donators));
        pass(2); // the per-type queries, then their joint answer
        assertEquals(1, count(profile, R.id.compressed_feed)); // photos only at first
        click(profile, R.id.text_filter_button);
        assertEquals(2, count(profile, R.id.compressed_feed));

        click(profile, R.id.followers_view);
        View fans = current(FanInfoFragment.class).getView();
        RecyclerView followers = fans.findViewById(R.id.fan_users_recycle_view);
        settle();
        assertEquals("@bob", text(followers.getChildAt(0), R.id.username_display));
    }

    @Test
    public void feedCardsUserNameOpensThatUsersProfile() {
        put("users/bob", "id", "bob", "username", "bob", "firstName", "Bob", "lastName", "Ray",
                "followers", 5);
        click(root, R.id.post_content_box);
        click(root, R.id.username_display);

        View profile = current(OtherProfileFragment.class).getView();
        pass(2);
        assertEquals("@bob", text(profile, R.id.username_display));
        assertEquals("Bob Ray", text(profile, R.id.name_display));
        assertEquals("5", text(profile, R.id.num_followers));
        assertEquals(1, count(profile, R.id.compressed_feed));
        assertEquals("follow", text(profile, R.id.follow_button));
    }

    @Test
    public void otherProfilesDonorCountOpensTheDonorsTabWithItsDonors() {
        put("donors/d1", "userId", "bob", "donorUserId", uid(), "createdAt", new Date());
        click(root, R.id.post_content_box);
        click(root, R.id.username_display);
        pass(1);
        click(current(OtherProfileFragment.class).getView(), R.id.donators_clickable);

        View fans = current(FanInfoFragment.class).getView();
        assertEquals(1, ((ViewPager) fans.findViewById(R.id.fan_view_pager)).getCurrentItem());
        RecyclerView donors = page(FanInfoFragment.DonorsFragment.class).findViewById(R.id.fan_users_recycle_view);
        settle();
        assertEquals("@ann", text(donors.getChildAt(0), R.id.username_display));
    }

    /** Two unread of three: the stats tab's badge reads 2; showing the rows marks them read. */
    @Test
    public void notificationsAreCountedOnTheStatsTabShownAndMarkedRead() {
        activity("n1", "LIKE", false, 1);
        activity("n2", "FOLLOW", false, 2);
        activity("n3", "COMMENT", true, 3);
        TextView badge = navigationItem(R.id.navigation_stats).findViewById(R.id.notifications_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        click(root, R.id.navigation_stats);
        RecyclerView rows = current(ActivityFragment.class).getView().findViewById(R.id.activity_feed);
        settle();
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("@bob liked your post", text(rows.getChildAt(0), R.id._user));
        assertEquals("@bob just followed you", text(rows.getChildAt(1), R.id._user));
        assertEquals("@bob just commented nice ", text(rows.getChildAt(2), R.id._user));
        for (String id : new String[] {"n1", "n2", "n3"}) {
            assertEquals(id, true, doc("activity/" + id).get("read"));
        }
        assertEquals(View.INVISIBLE, badge.getVisibility());

        assertTrue(rows.getChildAt(1).performClick());
        settle();
        View profile = current(OtherProfileFragment.class).getView();
        pass(1);
        assertEquals("@bob", text(profile, R.id.username_display));
    }

    /** The badge reads at most the newest 100 notifications, and shows that many as 99+. */
    @Test
    public void aHundredUnreadNotificationsShowAs99Plus() {
        for (int i = 0; i < 101; i++) activity("n" + i, "LIKE", false, i);
        TextView badge = navigationItem(R.id.navigation_stats).findViewById(R.id.notifications_badge);
        assertEquals("99+", badge.getText().toString());
    }

    /** Algolia's servers can't be reached here: the search screen opens and reports the failure. */
    @Test
    public void toolbarSearchOpensTheSearchScreenWhichReportsAnUnreachableServer() throws Exception {
        click(root, R.id.input_search); // the feed's search bar in the toolbar

        current(SearchQueryFragment.class);
        waitFor(() -> "Unable to search please try again".equals(toast()));
    }

    private void post(String id, String userId, String type) {
        Map<String, Object> postType = new HashMap<>();
        postType.put("type", type);
        put("posts/" + id, "id", id, "userId", userId, "title", id, "content", "", "postType", postType,
                "createdAt", new Date(), "likes", 0, "donationAmount", 0, "contentMD5Hash", id);
    }

    private void activity(String id, String type, boolean read, int minutesAgo) {
        put("activity/" + id, "toUserId", uid(), "userId", "bob", "postId", "p1", "type", type,
                "read", read, "content", "nice", "createdAt", new Date(System.currentTimeMillis() - minutesAgo * 60000L));
    }

    private <T extends Fragment> T current(Class<T> type) {
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(String.valueOf(shown), type.isInstance(shown));
        return type.cast(shown);
    }

    private static int count(View root, int recyclerId) {
        return ((RecyclerView) root.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    private View page(Class<? extends Fragment> type) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    private View navigationItem(int itemId) {
        return root.findViewById(R.id.navigation).findViewById(itemId);
    }
}
