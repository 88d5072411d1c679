package com.zenvozo.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zenvozo.android.R;
import com.zenvozo.android.activity.SearchActivity;
import com.zenvozo.android.adapters.SearchViewAdapter;
import com.zenvozo.android.fragment.ActivityFragment;
import com.zenvozo.android.fragment.DetailPosts;
import com.zenvozo.android.fragment.OtherProfileFragment;
import com.zenvozo.android.fragment.search.SearchQueryFragment;
import com.zenvozo.android.models.search.Search;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Jobs 17 (notifications) and 28 (search users and tags). */
@RunWith(RobolectricTestRunner.class)
public class NotificationsAndSearchTest extends SocialFixture {

    /** A notification as the server writes it to activity/{id}. */
    private static void activity(String id, String toUserId, String fromUserId, String type, String postId,
                                 String content, boolean read, int minute) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("toUserId", toUserId);
        doc.put("userId", fromUserId);
        doc.put("type", type);
        doc.put("postId", postId);
        doc.put("content", content);
        doc.put("read", read);
        doc.put("createdAt", new Date(1_600_000_000_000L + minute * 60_000L));
        set("activity/" + id, doc);
    }

    private void signedInWithActivity() {
        user("u2", "bob", "Bob", "Brown");
        user("u3", "cat", "Cat", "Cole");
        openAppSignedIn();
        post("p1", me, "IMAGE", 1);
        activity("a1", me, "u2", "FOLLOW", null, null, false, 3);
        activity("a2", me, "u3", "LIKE", "p1", null, false, 2);
        activity("a3", me, "u3", "COMMENT", "p1", "nice", true, 1);
        settle();
    }

    @Test
    public void statsTabListsNotificationsMarksThemReadAndClearsTheBadge() {
        signedInWithActivity();
        TextView badge = home.findViewById(R.id.navigation_stats).findViewById(R.id.notifications_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        click(home.findViewById(R.id.navigation_stats));
        assertTrue(shownFragment() instanceof ActivityFragment);
        RecyclerView list = shownFragment().getView().findViewById(R.id.activity_feed);
        assertEquals("[•][@bob just followed you][Follow][•][@cat liked your post][@cat just commented nice ]",
                texts(list).replaceAll("\\[[^\\]]* ago]", ""));
        assertEquals(true, doc("activity/a1").get("read"));
        assertEquals(true, doc("activity/a2").get("read"));
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void aNotificationOpensItsPostAndFollowsBack() {
        signedInWithActivity();
        click(home.findViewById(R.id.navigation_stats));
        RecyclerView list = shownFragment().getView().findViewById(R.id.activity_feed);

        click(row(list, 0).findViewById(R.id.follow_button));
        List<Map<String, Object>> follows = docs("follows", "followerUserId", me);
        assertEquals(1, follows.size());
        assertEquals("u2", follows.get(0).get("userId"));
        assertEquals("Following", ((TextView) row(list, 0).findViewById(R.id.follow_button)).getText().toString());

        click(row(list, 1).findViewById(R.id.post_content_image));
        assertTrue(shownFragment() instanceof DetailPosts);
        assertTrue(texts(openedPostRow()).startsWith("[@me][Title p1][About p1]"));
    }

    /** Algolia's servers can't be reached here; this makes that quick and the same everywhere. */
    private static void algoliaUnreachable() throws IOException {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Search.getSuggestedResultsIndex().getClient().setHosts("127.0.0.1:" + closedPort);
    }

    private static void waitForToast() throws InterruptedException {
        for (int wait = 0; wait < 250 && ShadowToast.getLatestToast() == null; wait++) {
            Thread.sleep(20);
            settle();
        }
    }

    @Test
    public void toolbarSearchOpensTheSearchAndSaysWhenTheSearchServiceFails() throws Exception {
        algoliaUnreachable();
        openAppSignedIn();
        click(home.findViewById(R.id.search_edit_text));
        assertTrue(shownFragment() instanceof SearchQueryFragment);
        waitForToast();
        assertEquals("Unable to search please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchResultsShowUsersAndTagsAndATapOpensTheUser() {
        user("u2", "bob", "Bob", "Brown");
        Map<String, Object> tag = new HashMap<>();
        tag.put("id", "t1");
        tag.put("name", "sunset");
        set("tags/t1", tag);
        openAppSignedIn();
        click(home.findViewById(R.id.search_edit_text));
        RecyclerView results = shownFragment().getView().findViewById(R.id.search_results_recycle_view);

        // What Search.queryAll hands over for hits on a user and a tag.
        TreeMap<Search.ResultType, List<String>> found = new TreeMap<>();
        found.put(Search.ResultType.USER, List.of("u2"));
        found.put(Search.ResultType.TAG, List.of("t1"));
        ((SearchViewAdapter) results.getAdapter()).updateData(found);
        settle();
        assertEquals("[@bob][Bob Brown][sunset]", texts(results));

        tap(results, row(results, 0));
        assertTrue(shownFragment() instanceof OtherProfileFragment);
    }

    private static void tap(RecyclerView list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    @Test
    public void searchScreenRunsTheQueryItWasOpenedWithAndSaysWhenItFails() throws Exception {
        algoliaUnreachable();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bob");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        assertEquals("bob", ((SearchView) search.findViewById(R.id.searchBox)).getQuery().toString());
        waitForToast();
        assertEquals("Unable to search please try again", ShadowToast.getTextOfLatestToast());
    }
}
