/*
 * Robolectric tests for liking, commenting and following. The tests seed users, posts and comments
 * through the fixture, open the signed-in app and drive its views by clicking. They then check two
 * things: the documents stored for the current user (likes, follows, comments) and the counts and
 * labels the views show. The like and follow tests tap the same control twice, so adding and
 * removing are both checked against the store and the screen.
 */
package com.zenvozo.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvozo.android.R;
import com.zenvozo.android.activity.CommentActivity;
import com.zenvozo.android.adapters.CommentsAdapter;
import com.zenvozo.android.fragment.OtherProfileFragment;
import com.zenvozo.android.models.comment.Comment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** Jobs 10 (like / unlike), 11 (comments) and 12 (follow / unfollow). */
@RunWith(RobolectricTestRunner.class)
public class SocialTest extends SocialFixture {

    /**
     * Seeds user u2 (bob) and post p1 by him; the assertions below rely on these ids, such as
     * contentId "p1" and followed userId "u2".
     */
    private void bobWithAPost() {
        user("u2", "bob", "Bob", "Brown");
        post("p1", "u2", "IMAGE", 1);
    }

    /**
     * Queries the store again on each call, so a size read right after a tap reflects that tap.
     */
    private List<Map<String, Object>> myLikes() {
        return docs("likes", "userId", me);
    }

    /**
     * Follows are found by followerUserId, while the followed user sits in userId, as checked
     * below.
     */
    private List<Map<String, Object>> myFollows() {
        return docs("follows", "followerUserId", me);
    }

    @Test
    public void likingAFeedCardWritesALikeAndTappingAgainRemovesIt() {
        bobWithAPost();
        openAppSignedIn();
        // The card is looked up again after this first click, so the taps and assertions below act
        // on the row shown after it.
        click(row(feed(), 0).findViewById(R.id.post_content_box));
        View card = row(feed(), 0);

        click(card.findViewById(R.id.like_clickable));
        assertEquals(1, myLikes().size());
        assertEquals("p1", myLikes().get(0).get("contentId"));
        // The seeded post starts with no likes, so one like reads "1" and removing it reads "0"
        // again.
        assertEquals("1", ((TextView) card.findViewById(R.id.like_amount)).getText().toString());
        assertTrue(card.findViewById(R.id.like_clickable).isActivated());

        // A second tap on the same control must delete the like document rather than add another,
        // taking the count from 1 back to 0.
        click(card.findViewById(R.id.like_clickable));
        assertEquals(0, myLikes().size());
        assertEquals("0", ((TextView) card.findViewById(R.id.like_amount)).getText().toString());
    }

    @Test
    public void likingAPostInDetailWritesALikeAndTappingAgainRemovesIt() {
        bobWithAPost();
        openAppSignedIn();
        openFeedCard(0);
        View row = openedPostRow();

        // The opened post uses clickable_likes, not the feed card's like_clickable, but both write
        // and remove the same likes document.
        click(row.findViewById(R.id.clickable_likes));
        assertEquals(1, myLikes().size());
        assertEquals("1", ((TextView) row.findViewById(R.id.like_amount)).getText().toString());
        click(row.findViewById(R.id.clickable_likes));
        assertEquals(0, myLikes().size());
        assertEquals("0", ((TextView) row.findViewById(R.id.like_amount)).getText().toString());
    }

    @Test
    public void commentsScreenListsCommentsOldestFirstAndSendsANewOne() {
        bobWithAPost();
        user("u3", "cat", "Cat", "Cole");
        comment("c1", "p1", "u3", "first!", 5);
        comment("c2", "p1", "u2", "thanks", 6);
        openAppSignedIn();
        openFeedCard(0);
        click(openedPostRow().findViewById(R.id.comment_text));

        // The activity is not launched by itself; the intent recorded on home is read back so its
        // extras reach the CommentActivity built from it.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), started.getComponent().getClassName());
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, started).setup().get();
        settle();
        RecyclerView list = comments.findViewById(R.id.user_comments_recylcer);
        assertTrue(texts(comments.findViewById(R.id.user_details)).startsWith("[bob][About p1]"));
        // c1 was seeded with 5 and c2 with 6, and the pattern needs cat's "first!" before bob's
        // "thanks"; each .* skips whatever a row shows after its text. texts(list) is the failure
        // message.
        assertTrue(texts(list), texts(list).matches("\\[@cat]\\[first!].*\\[@bob]\\[thanks].*"));

        EditText box = comments.findViewById(R.id.edt_comment);
        box.setText("Lovely light");
        click(comments.findViewById(R.id.iv_send_comment));
        List<Map<String, Object>> mine = docs("comments", "userId", me);
        assertEquals(1, mine.size());
        assertEquals("p1", mine.get(0).get("postId"));
        assertEquals("Lovely light", mine.get(0).get("content"));
        // The send box must be emptied once the comment is written.
        assertEquals("", box.getText().toString());
        assertTrue(texts(list), texts(list).contains("[@me][Lovely light]"));
    }

    @Test
    public void aReusedCommentRowShowsOnlyItsOwnComment() {
        openAppSignedIn();
        user("u3", "cat", "Cat", "Cole");
        // The adapter is used without a RecyclerView, so one holder can be bound twice by hand to
        // mimic a recycled row.
        CommentsAdapter comments = new CommentsAdapter(home);
        // "gone" has no seeded user, so only u3's lookup can find anyone.
        comments.showComments(List.of(comment("u3", "first!"), comment("gone", "thanks")));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter) comments;
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(home), 0);

        // cat's answer comes once the row shows the comment of a user who is gone
        adapter.bindViewHolder(row, 0);
        // The same holder is rebound to position 1 before settle, so any answer for position 0
        // arrives after the row holds "thanks".
        adapter.bindViewHolder(row, 1);
        settle();
        // Cat's late answer must be dropped, not written over the rebound row.
        assertFalse(texts(row.itemView), texts(row.itemView).contains("cat"));
        assertTrue(texts(row.itemView).contains("[thanks]"));
    }

    /**
     * Builds a Comment in memory only, never stored; only userId, content and createdAt are set.
     */
    private static Comment comment(String userId, String text) {
        Comment comment = new Comment();
        comment.setUserId(userId);
        comment.setContent(text);
        comment.setCreatedAt(new Date());
        return comment;
    }

    @Test
    public void anInlineCommentOnAPostIsSavedAndShown() {
        bobWithAPost();
        openAppSignedIn();
        openFeedCard(0);
        View row = openedPostRow();
        EditText box = row.findViewById(R.id.edt_comment);
        // The spaces on both sides must be trimmed, giving "Great shot" in the stored content.
        box.setText("  Great shot ");
        click(row.findViewById(R.id.iv_send_comment));

        List<Map<String, Object>> mine = docs("comments", "userId", me);
        assertEquals(1, mine.size());
        assertEquals("Great shot", mine.get(0).get("content"));
        assertEquals("p1", mine.get(0).get("postId"));
        assertEquals("", box.getText().toString());

        // The server stamps the comment and counts it on the post; the open post shows it.
        Map<String, Object> stamped = mine.get(0);
        stamped.put("createdAt", new Date());
        set("comments/" + stamped.get("id"), stamped);
        Map<String, Object> p1 = doc("posts/p1");
        p1.put("numComments", 1);
        set("posts/p1", p1);
        settle();
        // With numComments 1 the label reads "View all 1 comments...", with no singular form.
        assertEquals("View all 1 comments...", ((TextView) row.findViewById(R.id.comment_text)).getText().toString());
        // The inline comment list of the open post must show the stamped comment first.
        assertTrue(texts(row.findViewById(R.id.comments_rcv)).startsWith("[@me][Great shot]"));
    }

    @Test
    public void followingFromAProfileWritesAFollowAndTappingAgainUnfollows() {
        bobWithAPost();
        // Calling user again for u2 returns its map, and set stores it back with 4 followers, so
        // the count goes 4, then 5, then 4.
        Map<String, Object> bob = user("u2", "bob", "Bob", "Brown");
        bob.put("followers", 4);
        set("users/u2", bob);
        openAppSignedIn();
        click(row(feed(), 0).findViewById(R.id.post_content_box));
        // Tapping the author name on the opened card must open bob's profile.
        click(row(feed(), 0).findViewById(R.id.username_display));
        assertTrue(shownFragment() instanceof OtherProfileFragment);
        TextView button = shownFragment().getView().findViewById(R.id.follow_button);
        TextView followers = shownFragment().getView().findViewById(R.id.num_followers);
        // The profile button uses lowercase "follow"/"following", while the detail row uses
        // "Follow"/"Following".
        assertEquals("follow", button.getText().toString());

        click(button);
        assertEquals(1, myFollows().size());
        assertEquals("u2", myFollows().get(0).get("userId"));
        assertEquals("following", button.getText().toString());
        // The 4 seeded followers plus this follow show "5".
        assertEquals("5", followers.getText().toString());

        click(button);
        assertEquals(0, myFollows().size());
        assertEquals("follow", button.getText().toString());
        assertEquals("4", followers.getText().toString());
    }

    @Test
    public void followingFromAFeedCardWritesAFollowAndThenDisablesTheButton() {
        bobWithAPost();
        openAppSignedIn();
        click(row(feed(), 0).findViewById(R.id.post_content_box));
        click(row(feed(), 0).findViewById(R.id.follow_button));
        assertEquals(1, myFollows().size());
        assertEquals("u2", myFollows().get(0).get("userId"));

        // The filter is toggled on and off and the card reopened, so the follow button is read
        // from the card as shown after that.
        click(home.findViewById(R.id.photo_filter_button));
        click(home.findViewById(R.id.photo_filter_button));
        click(row(feed(), 0).findViewById(R.id.post_content_box));
        // The feed card offers no unfollow: once the follow exists, its button is disabled.
        assertFalse(row(feed(), 0).findViewById(R.id.follow_button).isEnabled());
    }

    @Test
    public void followingFromAPostRowInDetailTogglesTheFollow() {
        user("u2", "bob", "Bob", "Brown");
        post("p1", "u2", "IMAGE", 1);
        post("p2", "u2", "IMAGE", 2);
        openAppSignedIn();
        // Two posts by bob are seeded so that a second feed card exists; the follow button is read
        // from the first row of the opened details list.
        openFeedCard(1);
        RecyclerView details = shownFragment().getView().findViewById(R.id.details_view);
        TextView follow = row(details, 0).findViewById(R.id.follow_button);
        assertEquals("Follow", follow.getText().toString());

        click(follow);
        assertEquals(1, myFollows().size());
        assertEquals("Following", follow.getText().toString());
        click(follow);
        assertEquals(0, myFollows().size());
        assertEquals("Follow", follow.getText().toString());
    }
}
