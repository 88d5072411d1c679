/*
 * Robolectric tests for the stats tab's notification list and badge, and for search from the home
 * toolbar and from SearchActivity. Notifications are seeded as raw activity documents and read
 * back through the UI or, for adapter-level checks, through notification. searchable seeds search
 * data twice, into Firestore and into SearchServer's indexes. Results arrive asynchronously, so
 * the search tests poll with waitFor until a count or a view changes before settling and reading
 * texts. Two tests stop SearchServer to check the failure toast.
 */
package com.zenvozo.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.algolia.search.server.SearchServer;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenvozo.android.R;
import com.zenvozo.android.activity.SearchActivity;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.adapters.ActivityFeedAdapter;
import com.zenvozo.android.adapters.FeedViewExpanderAdapter;
import com.zenvozo.android.adapters.SearchViewAdapter;
import com.zenvozo.android.adapters.SearchViewItem;
import com.zenvozo.android.fragment.ActivityFragment;
import com.zenvozo.android.fragment.DetailPosts;
import com.zenvozo.android.fragment.OtherProfileFragment;
import com.zenvozo.android.fragment.search.SearchQueryFragment;
import com.zenvozo.android.models.activity.Activity;
import com.zenvozo.android.models.search.Search;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 17 (notifications) and 28 (search users, tags and posts). */
@RunWith(RobolectricTestRunner.class)
public class NotificationsAndSearchTest extends SocialFixture {

    /** A notification as the server writes it to activity/{id}. */
    private static void activity(String id, String toUserId, String fromUserId, String type, String postId,
                                 String content, boolean read, int minute) {
        // Built in a HashMap because postId and content may be null, which Map.of rejects.
        Map<String, Object> doc = new HashMap<>();
        doc.put("toUserId", toUserId);
        doc.put("userId", fromUserId);
        doc.put("type", type);
        doc.put("postId", postId);
        doc.put("content", content);
        doc.put("read", read);
        // Times are a fixed base plus minute minutes, so a larger minute is a later notification
        // and order does not depend on the clock.
        doc.put("createdAt", new Date(1_600_000_000_000L + minute * 60_000L));
        set("activity/" + id, doc);
    }

    private void signedInWithActivity() {
        user("u2", "bob", "Bob", "Brown");
        user("u3", "cat", "Cat", "Cole");
        // The app is opened first and the post and notifications written afterward, so they reach
        // a screen that is already running.
        openAppSignedIn();
        post("p1", me, "IMAGE", 1);
        // Newest first: a1 follow (unread), a2 like (unread), a3 comment (read), so two are
        // unread.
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
        // The badge counts the two unread notifications.
        assertEquals("2", badge.getText().toString());

        click(home.findViewById(R.id.navigation_stats));
        assertTrue(shownFragment() instanceof ActivityFragment);
        RecyclerView list = shownFragment().getView().findViewById(R.id.activity_feed);
        // Bullets mark the two unread rows; bracketed times ending in ago are stripped so the text
        // doesn't depend on how long ago each was written.
        assertEquals("[•][@bob just followed you][Follow][•][@cat liked your post][@cat just commented nice ]",
                texts(list).replaceAll("\\[[^\\]]* ago]", ""));
        // Opening the tab marks the unread ones read and hides the badge with INVISIBLE.
        assertEquals(true, doc("activity/a1").get("read"));
        assertEquals(true, doc("activity/a2").get("read"));
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void aNotificationOpensItsPostAndFollowsBack() {
        signedInWithActivity();
        click(home.findViewById(R.id.navigation_stats));
        RecyclerView list = shownFragment().getView().findViewById(R.id.activity_feed);

        // Following back from a1's row writes one follows document by me for u2 and relabels the
        // button.
        click(row(list, 0).findViewById(R.id.follow_button));
        List<Map<String, Object>> follows = docs("follows", "followerUserId", me);
        assertEquals(1, follows.size());
        assertEquals("u2", follows.get(0).get("userId"));
        assertEquals("Following", ((TextView) row(list, 0).findViewById(R.id.follow_button)).getText().toString());

        // a2's post image opens p1, the post me wrote.
        click(row(list, 1).findViewById(R.id.post_content_image));
        assertTrue(shownFragment() instanceof DetailPosts);
        assertTrue(texts(openedPostRow()).startsWith("[@me][Title p1][About p1]"));
    }

    @Test
    public void aReusedNotificationRowShowsOnlyItsOwnSenderAndPost() {
        signedInWithActivity();
        // a4 is a donation from cat on p1; a5 names a sender and a post that have no documents.
        activity("a4", me, "u3", "DONATION", "p1", "5", true, 4);
        activity("a5", me, "gone", "DONATION", "gone", "5", true, 5);
        List<String> opened = new ArrayList<>();
        // The listener records every id it is asked to open, so an empty list at the end shows
        // that no tap on a5 opened anything.
        ActivityFeedAdapter adapter = new ActivityFeedAdapter(home, new ActivityFeedAdapter.AdapterInterface() {
            @Override
            public void profileClicked(String id) {
                opened.add(id);
            }

            @Override
            public void postClicked(String id) {
                opened.add(id);
            }
        });
        adapter.updateData(List.of(notification("a4"), notification("a5")));
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(home), adapter.getItemViewType(0));
        TextView name = row.itemView.findViewById(R.id._user);

        // a4's sender and post answer once the row shows a5, whose sender and post are gone
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        settle();
        // The late answers for a4 must not fill the row now showing a5.
        assertEquals("", name.getText().toString());
        // the row showed a4 before it was reused for a5
        adapter.bindViewHolder(row, 0);
        settle();
        assertEquals("@cat just donated 5 credits to you ", name.getText().toString());
        adapter.bindViewHolder(row, 1);
        settle();
        assertEquals("", name.getText().toString());
        // Tapping the row and its image while it shows a5 opens nothing.
        click(row.itemView);
        click(row.itemView.findViewById(R.id.post_content_image));
        assertEquals(List.of(), opened);
    }

    @Test
    public void aReusedSearchRowShowsOnlyItsOwnUser() {
        openAppSignedIn();
        user("u2", "bob", "Bob", "Brown");
        SearchViewAdapter adapter = new SearchViewAdapter();
        adapter.updateData(List.of(new SearchViewItem(Search.ResultType.USER, "u2"),
                new SearchViewItem(Search.ResultType.USER, "gone")));
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(home), adapter.getItemViewType(0));

        // bob's answer comes once the row shows a user who is gone
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        settle();
        // Nothing from bob may appear in the row bound to the user with no document.
        assertEquals("", texts(row.itemView));
    }

    /** The notification as the app reads it from activity/{id}. */
    private static Activity notification(String id) {
        // Waits with settle for the read; the document must exist, since the result is used
        // without a null check, and the id is then set from the path.
        Activity[] out = new Activity[1];
        FirebaseFirestore.getInstance().collection("activity").document(id).get()
                .addOnSuccessListener(d -> out[0] = d.toObject(Activity.class));
        settle();
        out[0].setId(id);
        return out[0];
    }

    /** The users, tag and post the backend has written to Firestore and to the search indexes. */
    private static void searchable() {
        // user returns the document map, which is indexed as it stands; cat's first name Sunny
        // lets a query for sun match cat as well as the sunset tag.
        for (Map<String, Object> user : List.of(user("u2", "bob", "Bob", "Brown"), user("u3", "cat", "Sunny", "Cole"))) {
            SearchServer.putRecord("dev_users", (String) user.get("id"), user);
        }
        Map<String, Object> tag = new HashMap<>();
        tag.put("id", "t1");
        tag.put("name", "sunset");
        set("tags/t1", tag);
        SearchServer.putRecord("dev_tags", "t1", tag);
        post("p1", "u2", "IMAGE", 1);
        // The post's index record holds only title and content, enough for a query on its text.
        SearchServer.putRecord("dev_posts", "p1", Map.of("title", "Title p1", "content", "About p1"));
    }

    @Test
    public void theStatsTabOpensEmptyBeforeAnyoneSignsIn() {
        // cUser is static, so clearing it opens the app signed out.
        home_activity.cUser = null;
        openApp(new Intent(RuntimeEnvironment.getApplication(), home_activity.class));
        click(home.findViewById(R.id.navigation_stats));
        assertTrue(shownFragment() instanceof ActivityFragment);
    }

    @Test
    public void toolbarSearchListsTheMatchingUserAndATapOpensTheirProfile() throws Exception {
        searchable();
        openAppSignedIn();
        click(home.findViewById(R.id.search_edit_text));
        assertTrue(shownFragment() instanceof SearchQueryFragment);
        SearchView box = shownFragment().getView().findViewById(R.id.search_query_box);
        RecyclerView results = shownFragment().getView().findViewById(R.id.search_results_recycle_view);
        // The first, empty query lists both users and the tag, three rows.
        waitFor(() -> results.getAdapter().getItemCount() == 3);
        settle();
        assertEquals("[@bob][Bob Brown][@cat][Sunny Cole][sunset]", texts(results));

        View noResults = shownFragment().getView().findViewById(R.id.tv_search_no_results);
        // A query with no match shows the no-results view and empties the list.
        box.setQuery("nobody", true);
        waitFor(() -> noResults.getVisibility() == View.VISIBLE);
        assertEquals(0, results.getAdapter().getItemCount());

        // Mixed case and two words still match bob alone.
        box.setQuery("BOB brown", true);
        waitFor(() -> results.getAdapter().getItemCount() == 1);
        settle();
        assertEquals("[@bob][Bob Brown]", texts(results));
        // Tapping the row opens that user's profile.
        tap(results, row(results, 0));
        assertTrue(shownFragment() instanceof OtherProfileFragment);
    }

    @Test
    public void homeOpenedWithASearchShowsItsResults() throws Exception {
        searchable();
        signIn();
        // An ACTION_SEARCH intent with a query makes home open straight on the search screen with
        // that query's result.
        openApp(new Intent(RuntimeEnvironment.getApplication(), home_activity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bob"));
        assertTrue(shownFragment() instanceof SearchQueryFragment);
        RecyclerView results = shownFragment().getView().findViewById(R.id.search_results_recycle_view);
        waitFor(() -> results.getAdapter().getItemCount() == 1);
    }

    @Test
    public void toolbarSearchSaysWhenTheSearchServiceFails() throws Exception {
        // With the server stopped, the toolbar search fails as soon as it opens.
        SearchServer.stop();
        openAppSignedIn();
        click(home.findViewById(R.id.search_edit_text));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to search please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchScreenListsTheMatchingUsersTagsAndPosts() throws Exception {
        searchable();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView users = search.findViewById(R.id.users_recycle_view);
        FeedViewExpanderAdapter posts = (FeedViewExpanderAdapter) ((RecyclerView) search.findViewById(R.id.posts_recycle_view)).getAdapter();
        // Before any query, both users are listed.
        waitFor(() -> users.getAdapter().getItemCount() == 2);

        ((SearchView) search.findViewById(R.id.searchBox)).setQuery("sun", true);
        // sun matches cat by first name and the sunset tag, and no post.
        waitFor(() -> users.getAdapter().getItemCount() == 1);
        settle();
        assertEquals("[@cat][Sunny Cole]", texts(users));
        assertEquals("[sunset]", texts(search.findViewById(R.id.tags_recycle_view)));
        assertEquals(0, posts.getItemCount());

        ((SearchView) search.findViewById(R.id.searchBox)).setQuery("about p1", true);
        // about p1 matches p1's indexed content and no user.
        waitFor(() -> posts.getItemCount() == 1);
        assertEquals("p1", posts.postViews.get(0).getPostId());
        assertEquals(0, users.getAdapter().getItemCount());
    }

    @Test
    public void searchScreenRunsTheQueryItWasOpenedWithAndSaysWhenItFails() throws Exception {
        SearchServer.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bob");
        // Opened with a query, the screen puts it in its box and searches at once, which fails
        // with the server stopped.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        assertEquals("bob", ((SearchView) search.findViewById(R.id.searchBox)).getQuery().toString());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to search please try again", ShadowToast.getTextOfLatestToast());
    }
}
