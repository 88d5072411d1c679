/*
 * Drives the home activity under Robolectric through two screens: the signed-in user's own profile
 * tab, and another user's profile reached from the feed. Each test first seeds Firestore documents
 * and Storage files through the SocialFixture helpers, then opens the app, clicks views and calls
 * settle() so the queued Firebase answers arrive before the asserts. The asserts read the fragment
 * currently in fragmentContainer through profile() and profilePostIds(). No frames are drawn, so
 * scroll listeners are fired by a reflective call to the hidden ViewTreeObserver dispatch, and
 * listener registration is counted by reading its hidden field.
 */
package com.zenvozo.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zenvozo.android.R;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.adapters.FeedViewExpanderAdapter;
import com.zenvozo.android.fragment.DetailPosts;
import com.zenvozo.android.fragment.FanInfoFragment;
import com.zenvozo.android.fragment.OtherProfileFragment;
import com.zenvozo.android.fragment.OwnProfile;
import com.zenvozo.android.models.post.view.PostFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 13 (own profile tab) and 14 (another user's profile). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends SocialFixture {

    /**
     * Root view of whatever fragment fragmentContainer holds, so it follows each navigation step
     * rather than a single fragment.
     */
    private View profile() {
        return shownFragment().getView();
    }

    private List<String> profilePostIds() {
        RecyclerView list = profile().findViewById(R.id.compressed_feed);
        List<String> ids = new ArrayList<>();
        // Reads the adapter's postViews in list order, which is the order the assertions compare;
        // the cast assumes the compressed feed uses FeedViewExpanderAdapter.
        for (PostFeed item : ((FeedViewExpanderAdapter) list.getAdapter()).postViews) ids.add(item.getPostId());
        return ids;
    }

    /** Signs in, adds the fields to my profile document and gives me three posts. */
    private void signInWith(Map<String, Object> fields) {
        // Sign-in comes first because it sets me and writes the profile that doc() then reads back
        // and merges the extra fields into.
        openAppSignedIn();
        Map<String, Object> mine = doc("users/" + me);
        mine.putAll(fields);
        set("users/" + me, mine);
        // Minutes 1, 2, 3 order my posts by age, so m2 is newer than m1 and is listed first under
        // the default photo filter.
        post("m1", me, "IMAGE", 1);
        post("m2", me, "IMAGE", 2);
        Map<String, Object> text = post("m3", me, "TEXT", 3);
        // m3 is written a second time so that it carries the added donationGoal field.
        text.put("donationGoal", 10);
        set("posts/m3", text);
        // A text post's body is read from Storage at posts/{id}/public/content rather than from
        // the document.
        storeFile("posts/m3/public/content", "{\"text\":\"hi\"}");
        // b1 belongs to u2 and is the newest post, so it must stay out of my own profile list.
        post("b1", "u2", "IMAGE", 4);
        settle();
    }

    private void openProfileTab() {
        click(home.findViewById(R.id.navigation_profile));
        assertTrue(shownFragment() instanceof OwnProfile);
    }

    /** The page of the pager that is in sight once its scrolling settles. */
    private static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A page is in sight when its left edge sits at currentItem times the pager width; for
            // example, item 1 with width W is the child whose left is W.
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        // Fails the test if every child is off to one side, for instance while the pager is still
        // mid-scroll.
        throw new AssertionError("no page in sight");
    }

    private static Map<String, Object> counts(int followers, int donors, int sponsors) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("followers", followers);
        fields.put("donors", donors);
        fields.put("sponsors", sponsors);
        return fields;
    }

    @Test
    public void ownProfileShowsMyNameCountsAndPostsOfTheChosenTypes() {
        signInWith(counts(3, 2, 1));
        openProfileTab();
        assertEquals("@me", ((TextView) profile().findViewById(R.id.username_display)).getText().toString());
        assertEquals("Mia Meyer", ((TextView) profile().findViewById(R.id.name_display)).getText().toString());
        assertEquals("3", ((TextView) profile().findViewById(R.id.num_followers)).getText().toString());
        assertEquals("2", ((TextView) profile().findViewById(R.id.num_donators)).getText().toString());
        assertEquals("1", ((TextView) profile().findViewById(R.id.num_sponsors)).getText().toString());
        // Only the two image posts show at first; b1 and the text post m3 are left out.
        assertEquals(List.of("m2", "m1"), profilePostIds());

        click(profile().findViewById(R.id.text_filter_button));
        // Turning the text filter on appends m3 after the images, even though m3 is the newest, so
        // the list is not merged by date.
        assertEquals(List.of("m2", "m1", "m3"), profilePostIds());
    }

    @Test
    public void ownProfilePlaysThePromoVideoWhenOneIsStored() throws InterruptedException {
        // The promo title rides along with zeroed counts so that the profile document still has
        // every count field.
        Map<String, Object> promo = counts(0, 0, 0);
        promo.put("promoTitle", "Watch me");
        signInWith(promo);
        // The banner is stored after sign-in because the path needs me.
        storeFile("users/" + me + "/profileBanner", "video");
        openProfileTab();
        // The profile asks for the video's address on a thread of its own.
        waitFor(() -> profile().findViewById(R.id.content_player_container).getVisibility() == View.VISIBLE);
        assertEquals("Watch me", ((TextView) profile().findViewById(R.id.promo_title)).getText().toString());
        VideoView video = profile().findViewById(R.id.add_content);
        // Only the suffix is checked, because the video address comes back from Storage as a full
        // URL.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("users/" + me + "/profileBanner"));
    }

    @Test
    public void ownProfileWithoutAPromoVideoDropsThePlayer() {
        signInWith(counts(0, 0, 0));
        openProfileTab();
        // Without a stored banner the player container is taken out of the hierarchy, not merely
        // hidden, so the lookup returns null.
        assertNull(profile().findViewById(R.id.content_player_container));
    }

    @Test
    public void ownProfileLoadsTheLaterPagesOfANewFilter() throws ReflectiveOperationException {
        openAppSignedIn();
        post("i1", me, "IMAGE", 100);
        // %02d gives v00 to v54, and minutes 0 to 54 keep every video older than i1 at minute 100.
        for (int i = 0; i < 55; i++) post(String.format("v%02d", i), me, "VIDEO", i);
        openProfileTab();
        ScrollView scroll = profile().findViewById(R.id.scrollView);
        scrollToEnd(scroll);
        // Under the photo filter i1 is the only match, and scrolling to the end fetches nothing
        // more.
        assertEquals(List.of("i1"), profilePostIds());

        click(profile().findViewById(R.id.photo_filter_button));
        // The first click turns photos off and the second turns videos on, leaving a video-only
        // filter.
        click(profile().findViewById(R.id.video_filter_button));
        // A fresh filter loads a first page of 50 of the 55 videos, and the next scroll brings the
        // remaining 5.
        assertEquals(50, profilePostIds().size());
        scrollToEnd(scroll);
        assertEquals(55, profilePostIds().size());
    }

    /** Scrolls to the bottom and tells the scroll listeners, as the display's next frame does. */
    private static void scrollToEnd(ScrollView scroll) throws ReflectiveOperationException {
        // Scrolls by the content's full height; ScrollView clamps this to the farthest position it
        // can reach.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        // dispatchOnScrollChanged is hidden, so reflection is the only way to reach the listeners
        // a drawn frame would notify.
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(scroll.getViewTreeObserver());
        settle();
    }

    @Test
    public void theProfileTabOpensEmptyBeforeAnyoneSignsIn() {
        // Clearing the static current user, and opening without signing in, shows how the tab
        // behaves with nobody signed in.
        home_activity.cUser = null;
        openApp(new Intent(RuntimeEnvironment.getApplication(), home_activity.class));
        openProfileTab();
        // The profile list exists but holds no posts.
        assertEquals(List.of(), profilePostIds());
    }

    @Test
    public void fansShowMyFollowersAndMyDonors() {
        user("u2", "bob", "Bob", "Brown");
        user("u3", "cat", "Cat", "Cole");
        signInWith(counts(1, 1, 0));
        Map<String, Object> follow = new HashMap<>();
        follow.put("userId", me);
        follow.put("followerUserId", "u2");
        set("follows/f1", follow);
        Map<String, Object> donor = new HashMap<>();
        donor.put("userId", me);
        donor.put("donorUserId", "u3");
        donor.put("createdAt", new Date());
        set("donors/d1", donor);

        openProfileTab();
        click(profile().findViewById(R.id.followers_view));
        assertTrue(shownFragment() instanceof FanInfoFragment);
        ViewPager pager = profile().findViewById(R.id.fan_view_pager);
        assertEquals("[@bob][Bob Brown]", texts(shownPage(pager)));
        ((TabLayout) profile().findViewById(R.id.fan_tab_layout)).getTabAt(1).select();
        settle();
        assertEquals("[@cat][Cat Cole]", texts(shownPage(pager)));

        RecyclerView donors = shownPage(pager).findViewById(R.id.fan_users_recycle_view);
        // A real touch is dispatched because the rows respond to touch events, not to
        // performClick.
        tap(donors, row(donors, 0));
        assertTrue(shownFragment() instanceof OtherProfileFragment);
        home.onBackPressed();
        settle();
        // both pages are back in the pager, on the donors page
        pager = profile().findViewById(R.id.fan_view_pager);
        assertEquals(1, pager.getCurrentItem());
        // Both pages are laid out again, and their texts appear in child order: followers first,
        // then donors.
        assertEquals("[@bob][Bob Brown][@cat][Cat Cole]", texts(pager));
    }

    @Test
    public void fansOpenedWithoutCountsShowTheUsersCounts() {
        signInWith(counts(3, 2, 1));
        // Opening FanInfoFragment directly, with only a section and a user id, makes it read the
        // counts from my user document.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer,
                FanInfoFragment.openWithSelected(FanInfoFragment.SPONSOR_SECTION, me)).commit();
        settle();
        TabLayout tabs = profile().findViewById(R.id.fan_tab_layout);
        // Tab 0 shows followers (3) and tab 1 shows donors (2), taken from counts(3, 2, 1).
        assertEquals("3", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.display_number)).getText().toString());
        assertEquals("2", ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.display_number)).getText().toString());
    }

    @Test
    public void anotherUsersProfileShowsTheirPostsAndOpensOneInDetail() {
        Map<String, Object> bob = user("u2", "bob", "Bob", "Brown");
        bob.put("followers", 7);
        set("users/u2", bob);
        post("p1", "u2", "IMAGE", 1);
        post("p2", "u2", "IMAGE", 2);
        post("x1", "u3", "IMAGE", 3);
        openAppSignedIn();
        // With x1 the newest post, row 1 of the feed is one of u2's posts; the card must be
        // expanded before its username can be clicked.
        click(row(feed(), 1).findViewById(R.id.post_content_box));
        click(row(feed(), 1).findViewById(R.id.username_display));
        assertTrue(shownFragment() instanceof OtherProfileFragment);
        assertTrue(texts(profile()).startsWith("[Bob Brown][@bob][follow][7][Followers]"));
        // x1 belongs to u3, so only u2's p2 and p1 appear, newest first.
        assertEquals(List.of("p2", "p1"), profilePostIds());

        RecyclerView list = profile().findViewById(R.id.compressed_feed);
        // Row 1 is p1; it is expanded first, then tapped, to open it in detail.
        click(row(list, 1).findViewById(R.id.post_content_box));
        click(row(list, 1).findViewById(R.id.expand_post_view_parent));
        assertTrue(shownFragment() instanceof DetailPosts);
        assertTrue(texts(openedPostRow()).startsWith("[@bob][Title p1][About p1]"));
    }

    @Test
    public void anotherUsersProfilePagesOnAfterAFilterChange() throws Exception {
        user("u2", "bob", "Bob", "Brown");
        post("i1", "u2", "IMAGE", 100);
        for (int i = 1; i <= 51; i++) post(String.format("t%02d", i), "u2", "TEXT", i);
        openAppSignedIn();
        click(row(feed(), 0).findViewById(R.id.post_content_box));
        // i1 at minute 100 is the newest post, so it is feed row 0.
        click(row(feed(), 0).findViewById(R.id.username_display));
        scrollProfileToEnd(); // no older photo: paging stops
        assertEquals(List.of("i1"), profilePostIds());

        click(profile().findViewById(R.id.text_filter_button));
        // 51 is i1 plus a first page of 50 texts, t51 down to t02.
        assertEquals(51, profilePostIds().size());
        scrollProfileToEnd();
        // The next page adds t01, the oldest text, at the end of the list.
        assertEquals(52, profilePostIds().size());
        assertEquals("t01", profilePostIds().get(51));
    }

    @Test
    public void leavingAProfileBeforeItsUserArrivesLeavesNothingBehind() throws Exception {
        user("u2", "bob", "Bob", "Brown");
        post("p1", "u2", "IMAGE", 1);
        openAppSignedIn();
        click(row(feed(), 0).findViewById(R.id.post_content_box));
        // performClick without settle() keeps the user document unanswered while the profile is
        // left.
        row(feed(), 0).findViewById(R.id.username_display).performClick();
        // Attaching the fragment is enough to register its window scroll listener, which is
        // counted next.
        home.getSupportFragmentManager().executePendingTransactions();
        assertEquals(1, profileScrollListeners());
        home.onBackPressed();
        settle();
        // After back and settle() no listener from OtherProfileFragment remains on the window.
        assertEquals(0, profileScrollListeners());
    }

    @Test
    public void aFollowAnsweredAfterTheProfileIsLeftIsStillConfirmed() {
        user("u2", "bob", "Bob", "Brown");
        post("p1", "u2", "IMAGE", 1);
        openAppSignedIn();
        click(row(feed(), 0).findViewById(R.id.post_content_box));
        click(row(feed(), 0).findViewById(R.id.username_display));
        RecyclerView list = profile().findViewById(R.id.compressed_feed);
        click(row(list, 0).findViewById(R.id.post_content_box));
        // performClick alone sends the follow request; its answer only arrives in the settle()
        // after the profile has been left.
        row(list, 0).findViewById(R.id.follow_button).performClick();
        home.onBackPressed();
        settle();
        // The toast still names bob, so the confirmation does not depend on the profile fragment
        // still being shown.
        assertEquals("Followed bob", ShadowToast.getTextOfLatestToast());
    }

    /** Scrolls another user's profile to its end and tells the window's scroll listeners, as a frame does. */
    private void scrollProfileToEnd() throws ReflectiveOperationException {
        // Fetches the scroll view afresh on each call, because filter changes and navigation can
        // replace the profile's views.
        ScrollView scroll = profile().findViewById(R.id.scrollView);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(scroll.getViewTreeObserver());
        settle();
    }

    /** The window's scroll listeners that belong to another user's profile. */
    private long profileScrollListeners() throws ReflectiveOperationException {
        // mOnScrollChangedListeners is a hidden field of ViewTreeObserver.
        Field listeners = ViewTreeObserver.class.getDeclaredField("mOnScrollChangedListeners");
        listeners.setAccessible(true);
        // The decor view's observer is the window-wide one that fragments register with.
        Object array = listeners.get(home.getWindow().getDecorView().getViewTreeObserver());
        // The field stays null until a listener has been added, which counts as none.
        if (array == null) return 0;
        Field data = array.getClass().getDeclaredField("mData");
        data.setAccessible(true);
        // Counts only listeners whose classes are declared inside OtherProfileFragment, so those
        // from other screens are ignored.
        return ((List<?>) data.get(array)).stream()
                .filter(l -> l.getClass().getEnclosingClass() == OtherProfileFragment.class).count();
    }

    @Test
    public void aProfileWhoseUserIsGoneSaysSo() {
        // No users document exists for "gone", so the profile lookup finds nothing.
        post("p1", "gone", "IMAGE", 1);
        openAppSignedIn();
        click(row(feed(), 0).findViewById(R.id.post_content_box));
        click(row(feed(), 0).findViewById(R.id.username_display));
        assertTrue(shownFragment() instanceof OtherProfileFragment);
        // Searches the whole window, not just the fragment, for the message.
        assertTrue(texts(home.getWindow().getDecorView()).endsWith("[Unable to get user]"));
        click(profile().findViewById(R.id.text_filter_button));
        // With no user found, changing the filter still loads no posts.
        assertTrue(profilePostIds().isEmpty());
    }
}
