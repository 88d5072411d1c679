/*
 * Robolectric tests that start from a signed-in home screen with one image post by bob, then drive
 * the UI by clicks and check what the shown fragment displays. Two tests walk from the post's card
 * to bob's profile and on to its donors tab. The third writes notifications and reads the stats
 * tab's badge. The helpers current and page find the fragment in the home container or inside
 * FanInfoFragment, and fail the test if the expected type isn't there, so each check runs against
 * the screen the clicks reached.
 */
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
import com.zenvozo.android.fragment.FanInfoFragment;
import com.zenvozo.android.fragment.OtherProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** Job 14 reached from a feed card, another user's donors, and the unread badge's cap (job 17). */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndBadgeTest {
    /**
     * The home activity setUp opens signed in; each test drives it by clicks.
     */
    private home_activity home;
    /**
     * The window's decor view, from which view lookups in the tests start.
     */
    private View root;

    @Before
    public void setUp() {
        TestApp.boot();
        putPost("p1", 0, null); // bob's image post, and users/bob
        home = signedInHome();
        root = home.getWindow().getDecorView();
    }

    @Test
    public void feedCardsUserNameOpensThatUsersProfile() {
        // bob's user document is written with a full name and 5 followers before the card is
        // opened.
        put("users/bob", "id", "bob", "username", "bob", "firstName", "Bob", "lastName", "Ray",
                "followers", 5);
        // Tapping the card expands it, then its username opens bob's profile.
        click(root, R.id.post_content_box);
        click(root, R.id.username_display);

        View profile = current(OtherProfileFragment.class).getView();
        pass(2);
        assertEquals("@bob", text(profile, R.id.username_display));
        assertEquals("Bob Ray", text(profile, R.id.name_display));
        assertEquals("5", text(profile, R.id.num_followers));
        // bob's one post, p1, is the only item in the profile's compressed feed.
        assertEquals(1, count(profile, R.id.compressed_feed));
        assertEquals("follow", text(profile, R.id.follow_button));
    }

    @Test
    public void otherProfilesDonorCountOpensTheDonorsTabWithItsDonors() {
        // A donor document that links uid() as the donor to bob.
        put("donors/d1", "userId", "bob", "donorUserId", uid(), "createdAt", new Date());
        click(root, R.id.post_content_box);
        click(root, R.id.username_display);
        pass(1);
        // The donors count on the profile opens FanInfoFragment.
        click(current(OtherProfileFragment.class).getView(), R.id.donators_clickable);

        View fans = current(FanInfoFragment.class).getView();
        // Page 1 of the fan pager is the donors tab.
        assertEquals(1, ((ViewPager) fans.findViewById(R.id.fan_view_pager)).getCurrentItem());
        // The donors list lives in a child fragment of FanInfoFragment, which page finds.
        RecyclerView donors = page(FanInfoFragment.DonorsFragment.class).findViewById(R.id.fan_users_recycle_view);
        settle();
        // The first row must read @ann for the donor written as uid().
        assertEquals("@ann", text(donors.getChildAt(0), R.id.username_display));
    }

    /** The badge reads at most the newest 100 notifications, and shows that many as 99+. */
    @Test
    public void aHundredUnreadNotificationsShowAs99Plus() {
        // 101 unread notifications to uid(); minutesAgo i makes n0 the newest and n100 the oldest.
        for (int i = 0; i < 101; i++) activity("n" + i, "LIKE", false, i);
        // The badge is looked up inside the stats item of the bottom navigation.
        TextView badge = navigationItem(R.id.navigation_stats).findViewById(R.id.notifications_badge);
        assertEquals("99+", badge.getText().toString());
    }

    /**
     * Writes one notification to uid() from bob about p1, with createdAt minutesAgo minutes before
     * now.
     */
    private void activity(String id, String type, boolean read, int minutesAgo) {
        put("activity/" + id, "toUserId", uid(), "userId", "bob", "postId", "p1", "type", type,
                "read", read, "content", "nice", "createdAt", new Date(System.currentTimeMillis() - minutesAgo * 60000L));
    }

    /**
     * Fails the test if the container holds another fragment or none, with the shown fragment as
     * the message.
     */
    private <T extends Fragment> T current(Class<T> type) {
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(String.valueOf(shown), type.isInstance(shown));
        return type.cast(shown);
    }

    /**
     * Counts the adapter's items, not the rows laid out on screen.
     */
    private static int count(View root, int recyclerId) {
        return ((RecyclerView) root.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    /**
     * Searches the child fragments of the shown FanInfoFragment and fails if none is of the given
     * type.
     */
    private View page(Class<? extends Fragment> type) {
        for (Fragment fragment : current(FanInfoFragment.class).getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    private View navigationItem(int itemId) {
        return root.findViewById(R.id.navigation).findViewById(itemId);
    }
}
