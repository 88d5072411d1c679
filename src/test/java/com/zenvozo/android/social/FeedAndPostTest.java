/*
 * Robolectric tests that seed posts, users and stored content through SocialFixture's helpers,
 * open the home screen signed in, and then work the feed, the opened post and the report screen by
 * clicks, scrolls, touch gestures and looper time. Most checks read back what the feed's
 * FeedViewExpanderAdapter holds through feedIds, the joined text of rows, or documents the app
 * wrote, such as follows and reports. The audio tests share one path: openAudioPost seeds a 5 s
 * clip and taps play, createSurface hands the player its surface, and play advances the main
 * looper in 100 ms steps. Several tests bind one view holder to different posts in turn and settle
 * only afterwards, so late answers for an earlier post arrive while the holder shows another.
 */
package com.zenvozo.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenvozo.android.R;
import com.zenvozo.android.activity.ReportAbuseActivity;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.adapters.FeedViewExpanderAdapter;
import com.zenvozo.android.adapters.PostDetailViewAdapter;
import com.zenvozo.android.fragment.DetailPosts;
import com.zenvozo.android.fragment.Feed;
import com.zenvozo.android.fragment.PostOptionsDialogFragment;
import com.zenvozo.android.models.post.Post;
import com.zenvozo.android.models.post.PostQueryUpdateListener;
import com.zenvozo.android.models.post.PostType;
import com.zenvozo.android.models.post.view.PostFeed;
import com.zenvozo.android.util.onSucFail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs 8 (browse the feed), 9 (open a post) and 29 (report abuse). */
@RunWith(RobolectricTestRunner.class)
public class FeedAndPostTest extends SocialFixture {

    /**
     * Reads the ids in the order the adapter's postViews holds them, so assertions check order as
     * well as which posts are present.
     */
    private List<String> feedIds() {
        List<String> ids = new ArrayList<>();
        for (PostFeed item : ((FeedViewExpanderAdapter) feed().getAdapter()).postViews) {
            ids.add(item.getPostId());
        }
        return ids;
    }

    @Test
    public void feedShowsNewestPostsOfTheChosenTypesAndExpandsACard() {
        // Only image posts show at first: t1 and a1 stay out until their type's filter button is
        // turned on, and p2 comes before p1.
        user("u2", "bob", "Bob", "Brown");
        post("p1", "u2", "IMAGE", 1);
        post("p2", "u2", "IMAGE", 2);
        Map<String, Object> t1 = post("t1", "u2", "TEXT", 3);
        t1.put("donationGoal", 100);
        set("posts/t1", t1);
        // The text card reads its body from this stored JSON; with a goal of 100 and no donation
        // amount set, the body is drawn with a mask filter.
        storeFile("posts/t1/public/content", "{\"text\":\"hello fans\"}");
        post("a1", "u2", "AUDIO", 4);
        openAppSignedIn();
        assertEquals(List.of("p2", "p1"), feedIds());

        // Each filter button toggles one type: text on adds t1 after the two images, and photo off
        // then leaves t1 alone.
        click(home.findViewById(R.id.text_filter_button));
        assertEquals(List.of("p2", "p1", "t1"), feedIds());
        TextView text = row(feed(), 2).findViewById(R.id.tv_text_post_content);
        assertEquals("hello fans", text.getText().toString());
        assertNotNull("blurred below its goal", text.getPaint().getMaskFilter());
        click(home.findViewById(R.id.photo_filter_button));
        assertEquals(List.of("t1"), feedIds());

        // Tapping the card expands it; the joined texts end with the progress at 0% of t1's goal
        // of 100.
        click(row(feed(), 0).findViewById(R.id.post_content_box));
        assertEquals("[hello fans][Bob Brown][@bob][Follow][0][0][0%]", texts(row(feed(), 0)));
        // Turning text off while photo is already off leaves no type chosen, and the feed empties
        // rather than falling back to all types.
        click(home.findViewById(R.id.text_filter_button));
        assertEquals(List.of(), feedIds());
    }

    @Test
    public void eachCardTypeKeepsItsOwnLayoutAndText() {
        user("u2", "bob", "Bob", "Brown");
        post("a1", "u2", "AUDIO", 1);
        post("v1", "u2", "VIDEO", 2);
        // textPosts adds t1 with a goal and t2 without one, so the two text cards cover the
        // blurred and the unblurred case.
        textPosts();
        openAppSignedIn();
        // Text, audio and video are turned on and photo off, so the feed holds exactly the four
        // non-image posts.
        click(home.findViewById(R.id.text_filter_button));
        click(home.findViewById(R.id.audio_filter_button));
        click(home.findViewById(R.id.video_filter_button));
        click(home.findViewById(R.id.photo_filter_button));
        assertEquals(List.of("a1", "v1", "t2", "t1"), feedIds());

        // Each position's view type and body text are checked together; audio and video cards
        // leave the text view empty.
        int[] types = {FeedViewExpanderAdapter.AUDIO_VIEW_POST, FeedViewExpanderAdapter.VIDEO_VIEW_POST,
                FeedViewExpanderAdapter.TEXT_VIEW_POST, FeedViewExpanderAdapter.TEXT_VIEW_POST};
        String[] shown = {"", "", "free text", "below goal"};
        for (int i = 0; i < 4; i++) {
            assertEquals(types[i], feed().findViewHolderForAdapterPosition(i).getItemViewType());
            assertEquals(shown[i], ((TextView) row(feed(), i).findViewById(R.id.tv_text_post_content)).getText().toString());
        }
        // t2 at position 2 has no goal, so unlike t1 its paint carries no mask filter.
        assertNull(((TextView) row(feed(), 2).findViewById(R.id.tv_text_post_content)).getPaint().getMaskFilter());
    }

    @Test
    public void endlessScrollLoadsTheNextPageAndPullToRefreshReloads() {
        user("u2", "bob", "Bob", "Brown");
        // 55 image posts named p00 to p54 by the two-digit format, five more than the first page
        // of 50 holds.
        for (int i = 0; i < 55; i++) post(String.format("p%02d", i), "u2", "IMAGE", i);
        openAppSignedIn();
        assertEquals(50, feedIds().size());
        assertEquals("p54", feedIds().get(0));

        // Scrolling to the last loaded card loads the next page; the five left, down to p00, are
        // appended after the first 50.
        feed().scrollToPosition(49);
        settle();
        assertEquals(55, feedIds().size());
        assertEquals("p00", feedIds().get(54));

        // fresh is written after the feed has loaded, so only the pull-to-refresh at the top can
        // bring it in; the reload starts over with one page of 50 and fresh in front.
        post("fresh", "u2", "IMAGE", 100);
        feed().scrollToPosition(0);
        settle();
        pullDown(home.findViewById(R.id.swipeContainer));
        assertEquals(50, feedIds().size());
        assertEquals("fresh", feedIds().get(0));
    }

    @Test
    public void aFilterChangeAfterTheLastPageLoadsTheNewFiltersLaterPages() {
        user("u2", "bob", "Bob", "Brown");
        // One image post and 55 video posts: with only photo on, the first load holds i1 alone and
        // is already the last page.
        post("i1", "u2", "IMAGE", 100);
        for (int i = 0; i < 55; i++) post(String.format("v%02d", i), "u2", "VIDEO", i);
        openAppSignedIn();
        feed().scrollToPosition(0);
        settle();
        assertEquals(List.of("i1"), feedIds());

        // Switching photo off and video on starts paging over for video, 50 first and the other 5
        // at the end, so the end reached on the image list does not stop the video list.
        click(home.findViewById(R.id.photo_filter_button));
        click(home.findViewById(R.id.video_filter_button));
        assertEquals(50, feedIds().size());
        feed().scrollToPosition(49);
        settle();
        assertEquals(55, feedIds().size());
    }

    @Test
    public void leavingTheFeedBeforeAFollowIsAnsweredIsNoCrash() {
        user("u2", "bob", "Bob", "Brown");
        post("p1", "u2", "IMAGE", 1);
        openAppSignedIn();
        // Expanding the card shows its follow button; the follow is clicked and the profile tab
        // opened at once, before settle lets the follow's write answer.
        click(row(feed(), 0).findViewById(R.id.post_content_box));
        row(feed(), 0).findViewById(R.id.follow_button).performClick();
        home.findViewById(R.id.navigation_profile).performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        // The answer arrives after the feed has gone; the test needs no crash and exactly one
        // follow by me.
        settle();
        assertEquals(1, docs("follows", "followerUserId", me).size());
    }

    @Test
    public void aFeedCardOpensThePostWithItsLatestComments() {
        user("u2", "bob", "Bob", "Brown");
        user("u3", "cat", "Cat", "Cole");
        // likes and numComments are counters on the post document, written back with set after
        // post returned the map.
        Map<String, Object> p1 = post("p1", "u2", "IMAGE", 1);
        p1.put("likes", 3);
        p1.put("numComments", 2);
        set("posts/p1", p1);
        // Two comments by different users; the opened row must list both with their authors'
        // usernames.
        comment("c1", "p1", "u3", "first!", 5);
        comment("c2", "p1", "u2", "thanks", 6);
        openAppSignedIn();

        openFeedCard(0);
        // The joined texts of the opened post's row show the like count 3 and the comments link
        // built from numComments 2.
        String shown = texts(openedPostRow());
        assertTrue(shown, shown.startsWith(
                "[@bob][Title p1][About p1][Likes ][3][0][Comments ][View all 2 comments...]"));
        assertTrue(shown, shown.contains("[@cat][first!]") && shown.contains("[@bob][thanks]"));
    }

    /** The live queries an open post's list runs: each change is told once, with the changed post. */
    @Test
    public void liveQueriesTellEachChangeOnceAndSkipPostsLoadedLater() {
        user("u2", "bob", "Bob", "Brown");
        Map<String, Object> p1 = post("p1", "u2", "IMAGE", 1);
        openAppSignedIn();
        List<String> feed = new ArrayList<>();
        List<String> users = new ArrayList<>();
        List<PostType.PostContentType> images = List.of(PostType.PostContentType.IMAGE);
        // Both live queries pass null for the two leading arguments, ask for 10 image posts and
        // log each callback into their own list, so the two logs can be compared against one
        // expected sequence.
        Post.getPostsMainFeed(null, null, 10, images, recorder(feed));
        Post.getUsersPosts("u2", null, null, 10, images, recorder(users));
        settle();
        // A likes change is told twice: by likeUpdated with the new count, and by postUpdated with
        // the whole post at 1 like and 0 comments.
        p1.put("likes", 1);
        set("posts/p1", p1);
        settle();
        // A numComments change is told by commentsUpdated, then by postUpdated with 1 like and 1
        // comment.
        p1.put("numComments", 1);
        set("posts/p1", p1);
        settle();
        // p2 appears after the queries first answered; neither its arrival nor its later likes
        // change shows in the expected log, which ends with p1's second update.
        Map<String, Object> p2 = post("p2", "u2", "IMAGE", 2);
        settle();
        p2.put("likes", 1);
        set("posts/p2", p2);
        settle();
        List<String> told = List.of("added [p1]", "likes p1 1", "updated p1 1 0", "comments p1", "updated p1 1 1");
        assertEquals(told, feed);
        assertEquals(told, users);
    }

    /**
     * Turns each callback into one short line in heard, so a whole run of callbacks compares as a
     * list of strings; a failure is logged too, which would make that comparison fail.
     */
    private static PostQueryUpdateListener<List<Post>> recorder(List<String> heard) {
        return new PostQueryUpdateListener<List<Post>>() {
            public void Failure(Exception e) { heard.add("failure " + e); }
            public void postsAdded(List<Post> posts) {
                List<String> ids = new ArrayList<>();
                for (Post post : posts) ids.add(post.getId());
                heard.add("added " + ids);
            }
            public void postUpdated(Post post) {
                heard.add("updated " + post.getId() + " " + post.getLikes() + " " + post.getNumComments());
            }
            public void likeUpdated(String id, Integer likes, Post post) { heard.add("likes " + id + " " + likes); }
            public void commentsUpdated(String id, String hash, Post post) { heard.add("comments " + id); }
            public void donaitonAmountUpdated(String id, Integer amount, Post post) { heard.add("donation " + id); }
            public void contentUpdated(String id, String hash, Post post) { heard.add("content " + id); }
        };
    }

    /** The intent a shared link /posts/{id} reaches the app with (Google Play services resolves it). */
    private static Intent postLink(String postId) {
        // The intent targets home_activity directly; the link data is serialized into an extra
        // under the key the dynamic links library reads, with the same URL passed twice.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), home_activity.class);
        String url = "https://zenvozo.page.link/posts/" + postId;
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(url, url, 0, 0L, null, null),
                link, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        return link;
    }

    @Test
    public void aSharedPostLinkOpensThePost() {
        user("u2", "bob", "Bob", "Brown");
        // p1 is not the only post, so the detail must show the one the link names.
        post("p1", "u2", "IMAGE", 1);
        post("p2", "u2", "IMAGE", 2);
        signIn();
        openApp(postLink("p1"));
        assertTrue(shownFragment() instanceof DetailPosts);
        assertTrue(texts(openedPostRow()).startsWith("[@bob][Title p1][About p1]"));
    }

    @Test
    public void aLinkToADeletedPostSaysItCannotBeLoaded() {
        signIn();
        // No post named gone exists; the detail screen still opens, and the whole window's text
        // ends with the failure message.
        openApp(postLink("gone"));
        assertTrue(shownFragment() instanceof DetailPosts);
        assertTrue(texts(home.getWindow().getDecorView()).endsWith("[Unable to load post]"));
    }

    @Test
    public void aMultiPhotoPostShowsItsPhotosInAPager() {
        user("u2", "bob", "Bob", "Brown");
        // With blurType THREE on the nested postType map, the detail row is expected to use a
        // three-page photo pager and hide the single image view.
        Map<String, Object> p1 = post("p1", "u2", "IMAGE", 1);
        ((Map<String, Object>) p1.get("postType")).put("blurType", "THREE");
        set("posts/p1", p1);
        openAppSignedIn();
        openFeedCard(0);

        View row = openedPostRow();
        ViewPager photos = row.findViewById(R.id.multiple_photos_vp);
        assertEquals(View.VISIBLE, photos.getVisibility());
        assertEquals(3, photos.getAdapter().getCount());
        assertEquals(View.GONE, row.findViewById(R.id.post_content_image).getVisibility());
    }

    @Test
    public void audioStopsBlurredBeforeItsEndWhileTheGoalIsNotMet() {
        // 100 donated is below the goal of 500; after 5 s of looper time the player has stopped at
        // 3 s, so the seek bar shows 3 and the time 00:03, with the blur image set and the video
        // surface hidden.
        View row = playAudioPostForFiveSeconds(100);
        assertEquals(View.GONE, row.findViewById(R.id.surface_video).getVisibility());
        assertNotNull(((ImageView) row.findViewById(R.id.blur_image)).getDrawable());
        assertEquals(3, ((SeekBar) row.findViewById(R.id.surface_video_sb)).getProgress());
        assertEquals("00:03", ((TextView) row.findViewById(R.id.surface_video_time)).getText().toString());
    }

    @Test
    public void audioPlaysToItsEndOnceTheGoalIsMet() {
        // 500 donated meets the goal of 500, so the clip runs all 5 s: no blur drawable, the play
        // button is back and the player frame is gone.
        View row = playAudioPostForFiveSeconds(500);
        assertNull(((ImageView) row.findViewById(R.id.blur_image)).getDrawable());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_play).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.surface_video_fl).getVisibility());
    }

    @Test
    public void audioWithoutAGoalPlaysToItsEnd() {
        // With a null goal the clip still plays to its end, as with a met goal.
        View row = playAudioPostForFiveSeconds(0, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_play).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.surface_video_fl).getVisibility());
    }

    private View playAudioPostForFiveSeconds(int donationAmount) {
        // Uses a goal of 500, so the amount alone decides whether the goal is met.
        return playAudioPostForFiveSeconds(donationAmount, 500);
    }

    /** Plays the audio post of {@link #openAudioPost} for 5 s. */
    private View playAudioPostForFiveSeconds(int donationAmount, Integer goal) {
        // The order matters: the post is opened and play tapped first, then the surface is
        // created, then time runs.
        View row = openAudioPost(donationAmount, goal);
        createSurface(row);
        // 50 tenths is 5000 ms, the clip's full length in MediaInfo.
        play(50);
        return row;
    }

    @Test
    public void leavingAPostWhileItPlaysStopsItsProgress() {
        // 1 s into a clip below its goal, back returns to the feed; 5 s more of looper time lets
        // any progress updates still posted for the old row run, and the feed must stay shown.
        View row = openAudioPost(100, 500);
        createSurface(row);
        play(10);
        home.onBackPressed();
        play(50);
        assertTrue(shownFragment() instanceof Feed);
    }

    @Test
    public void returningToTheAppAfterLeavingAPlayingPostIsNoCrash() {
        View row = openAudioPost(500, 500);
        createSurface(row);
        play(10);
        // The activity goes through pause and stop, then restart and resume, as when the user
        // leaves the app and comes back.
        app.pause().stop();
        app.restart().resume();
        // The display makes the surface anew for the returning screen.
        createSurface(row);
        play(10);
        // After the new surface and 1 s more, the player frame is visible again.
        assertEquals(View.VISIBLE, row.findViewById(R.id.surface_video_fl).getVisibility());
    }

    @Test
    public void aClipSlowToPrepareDoesNotHoldTheScreen() {
        View row = openAudioPost(500, 500);
        // A slow connection: the clip takes 3 s to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 3000));
        long before = SystemClock.uptimeMillis();
        createSurface(row);
        // The looper clock must not move while the surface callbacks run, so nothing waited on the
        // main thread for the clip to prepare.
        assertEquals(before, SystemClock.uptimeMillis());
    }

    /** Opens a 5 s audio post with the goal (none if null) from the feed and taps play. */
    private View openAudioPost(int donationAmount, Integer goal) {
        user("u2", "bob", "Bob", "Brown");
        Map<String, Object> a1 = post("a1", "u2", "AUDIO", 1);
        // A null goal is stored as a null field rather than left out.
        a1.put("donationGoal", goal);
        a1.put("donationAmount", donationAmount);
        set("posts/a1", a1);
        // The audio is stored at the path the app loads the post's content from.
        storeFile("posts/a1/public/content", "audio bytes");
        // MediaInfo(5000, 0): the lambda ignores the source, so every clip is 5 s long and
        // prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        openAppSignedIn();
        // Audio on and photo off leave a1 as the only card, so openFeedCard(0) opens it.
        click(home.findViewById(R.id.audio_filter_button));
        click(home.findViewById(R.id.photo_filter_button));
        openFeedCard(0);

        View row = openedPostRow();
        click(row.findViewById(R.id.iv_play));
        return row;
    }

    /** The display creates the surface the player draws on. */
    private static void createSurface(View row) {
        SurfaceView surface = row.findViewById(R.id.surface_video);
        // The callbacks are copied first, since a callback may add or remove holder callbacks
        // while it runs, which would break iteration over the live list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    private static void play(int tenths) {
        for (int tenth = 0; tenth < tenths; tenth++) {
            // Each step runs whatever the main looper has due within the next 100 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void reportingAPostFromItsMenuWritesAReport() {
        user("u2", "bob", "Bob", "Brown");
        post("p1", "u2", "IMAGE", 1);
        openAppSignedIn();
        openFeedCard(0);
        // The more menu shows PostOptionsDialogFragment under its class name as tag, titled with
        // the post's title.
        click(openedPostRow().findViewById(R.id.more_menu));
        PostOptionsDialogFragment options = (PostOptionsDialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("PostOptionsDialogFragment");
        assertEquals("Title p1", ((TextView) options.getView().findViewById(R.id.tv_post_options_title)).getText().toString());
        click(options.getView().findViewById(R.id.tv_report_post));

        // Robolectric only records the started intent, so the report screen is built by hand from
        // that intent.
        ReportAbuseActivity report = Robolectric.buildActivity(ReportAbuseActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) report.findViewById(R.id.et_title)).setText("Spam");
        ((EditText) report.findViewById(R.id.et_comments)).setText("Same photo all day");
        click(report.findViewById(R.id.btn_submit));

        // The report is found by contentId and must carry the reporter, type POST and the two
        // typed fields as subject and description; the screen then finishes.
        List<Map<String, Object>> reports = docs("reports", "contentId", "p1");
        assertEquals(1, reports.size());
        assertEquals(me, reports.get(0).get("userId"));
        assertEquals("POST", reports.get(0).get("type"));
        assertEquals("Spam", reports.get(0).get("subject"));
        assertEquals("Same photo all day", reports.get(0).get("description"));
        assertTrue(report.isFinishing());
    }

    @Test
    public void reportScreenWithoutAnItemClosesWithAMessage() {
        // Built with no intent extras, the screen has nothing to report, so it shows the toast and
        // finishes during setup.
        ReportAbuseActivity report = Robolectric.buildActivity(ReportAbuseActivity.class).setup().get();
        assertEquals("Need to select item to report", ShadowToast.getTextOfLatestToast());
        assertTrue(report.isFinishing());
    }

    @Test
    public void aReusedFeedCardShowsOnlyItsOwnPost() {
        user("u2", "bob", "Bob", "Brown");
        post("p1", "u2", "IMAGE", 1);
        Map<String, Object> g1 = post("g1", "u2", "IMAGE", 2);
        g1.put("donationGoal", 100);
        set("posts/g1", g1);
        textPosts();
        openAppSignedIn();
        // A fresh adapter not attached to the feed: positions 0 to 3 are p1, g1, t1 and t2, and 4
        // is a PostFeed for an id with no document.
        FeedViewExpanderAdapter adapter = new FeedViewExpanderAdapter();
        adapter.updateData(List.of(fetch("p1"), fetch("g1"), fetch("t1"), fetch("t2")));
        adapter.postViews.add(new PostFeed("gone"));
        // One EXPANDED_POST holder is reused for every bind below, as a recycled view would be.
        RecyclerView.ViewHolder card = adapter.createViewHolder(feed(), FeedViewExpanderAdapter.EXPANDED_POST);

        // p1's like check answers once the card shows a post that can't be loaded
        adapter.bindViewHolder(card, 0);
        // Binding 4 before settle makes p1's like check answer while the card shows gone, and a
        // like tap then must write nothing.
        adapter.bindViewHolder(card, 4);
        settle();
        click(card.itemView.findViewById(R.id.like_clickable));
        assertTrue(docs("likes", "userId", me).isEmpty());

        // g1 is an image post with a goal of 100, so the donation ring shows at 0%.
        adapter.bindViewHolder(card, 1);
        settle();
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.cp_donations).getVisibility());
        assertEquals("0%", ((TextView) card.itemView.findViewById(R.id.donation_percentage)).getText().toString());

        // The text view is taken once; both text binds reuse that same view.
        TextView text = card.itemView.findViewById(R.id.tv_expanded_text_post_content);
        adapter.bindViewHolder(card, 2);
        settle();
        assertNotNull(text.getPaint().getMaskFilter());
        // t2 after t1: the text changes, and the mask filter left by t1's goal must be cleared.
        adapter.bindViewHolder(card, 3);
        settle();
        assertEquals("free text", text.getText().toString());
        assertNull(text.getPaint().getMaskFilter());
    }

    @Test
    public void aReusedPostRowInDetailShowsOnlyItsOwnPost() {
        user("u2", "bob", "Bob", "Brown");
        Map<String, Object> p1 = post("p1", "u2", "IMAGE", 1);
        p1.put("likes", 3);
        set("posts/p1", p1);
        post("p2", "u2", "IMAGE", 2);
        Map<String, Object> p3 = post("p3", "u2", "IMAGE", 3);
        ((Map<String, Object>) p3.get("postType")).put("blurType", "TWO");
        set("posts/p3", p3);
        openAppSignedIn();
        // All three are read before p2 is deleted, so deleted is a loaded Post whose document no
        // longer exists.
        Post first = fetch("p1"), deleted = fetch("p2"), multi = fetch("p3");
        FirebaseFirestore.getInstance().collection("posts").document("p2").delete();
        PostDetailViewAdapter adapter = new PostDetailViewAdapter(home, home.getSupportFragmentManager(), null);
        adapter.setPostList(List.of(first, deleted, multi));
        RecyclerView.ViewHolder row = adapter.createViewHolder(feed(), PostDetailViewAdapter.EXPANDED_POST);

        // p1's counts answer once the row shows p2
        adapter.bindViewHolder(row, 0);
        // p1 has 3 likes; the row bound to the deleted p2 must show 0 after p1's count answers
        // late.
        adapter.bindViewHolder(row, 1);
        settle();
        assertEquals("0", ((TextView) row.itemView.findViewById(R.id.like_amount)).getText().toString());

        // Binding p3's pager layout and then p1 must switch the row back to the single image.
        adapter.bindViewHolder(row, 2);
        adapter.bindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.post_content_image).getVisibility());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.multiple_photos_vp).getVisibility());

        // earlier posts put in front keep the expanded post expanded
        adapter.toggleShrinkExpand(0);
        // toggleShrinkExpand(0) expands p1; prepending multi shifts p1 to position 1, and its
        // expanded view type moves with it.
        adapter.appendToBeggining(List.of(multi));
        assertEquals(PostDetailViewAdapter.EXPANDED_POST, adapter.getItemViewType(1));
    }

    /** The post as the app reads it, with its author. */
    /** Two text posts by u2: t1 below its goal, t2 without one. */
    private static void textPosts() {
        // post returns the document map, so the goal is added and the map written back with set;
        // each text body is stored as JSON under posts/{id}/public/content.
        Map<String, Object> t1 = post("t1", "u2", "TEXT", 3);
        t1.put("donationGoal", 100);
        set("posts/t1", t1);
        storeFile("posts/t1/public/content", "{\"text\":\"below goal\"}");
        post("t2", "u2", "TEXT", 4);
        storeFile("posts/t2/public/content", "{\"text\":\"free text\"}");
    }

    /**
     * Waits with settle for the single read; out stays null if Failure is called, so callers get
     * null for a failed read.
     */
    private static Post fetch(String id) {
        Post[] out = new Post[1];
        Post.getPostOnce(id, new onSucFail<Post, Exception>() {
            @Override
            public void Success(Post post) {
                out[0] = post;
            }

            @Override
            public void Failure(Exception e) {
            }
        });
        settle();
        return out[0];
    }

    private void pullDown(SwipeRefreshLayout swipe) {
        // All events share the time t; x is the layout's horizontal middle.
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Moves go from 10 to 1480 in 30 px steps, then the finger lifts at 1500.
        for (int y = 10; y <= 1500; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1500, 0));
        // finishAnimations runs on the layout before the test reads the feed.
        finishAnimations(swipe);
    }
}
