package com.zenvozo.android.social;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.zenvozo.android.R;
import com.zenvozo.android.TestApp;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.fragment.DetailPosts;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Shared steps for the social tests: a signed-in user who opens the app (home_activity), and
 * the documents only the server writes (users, posts, activity), seeded in the shape the models
 * read.
 */
@Config(qualifiers = "w400dp-h800dp")
public abstract class SocialFixture {
    protected home_activity home;
    protected ActivityController<home_activity> app;
    protected String me;

    @Before
    public void boot() {
        TestApp.boot();
        // A phone's screen is touched: no view takes focus (and scrolls itself into sight) unasked.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /** Signs up "me" with Firebase Auth, seeds the profile and opens the app on its feed tab. */
    protected home_activity openAppSignedIn() {
        signIn();
        return openApp(new Intent(RuntimeEnvironment.getApplication(), home_activity.class));
    }

    /** Signs up "me" with Firebase Auth and seeds my profile, as sign-up leaves it. */
    protected void signIn() {
        // Creating the account signs it in; the uid is only there once the answer has been
        // settled.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("me@zenvozo.test", "secret123");
        TestApp.settle();
        me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The seeded name is what the profile tests expect to see.
        user(me, "me", "Mia", "Meyer");
    }

    protected home_activity openApp(Intent intent) {
        // setup() takes the activity through create, start and resume.
        app = Robolectric.buildActivity(home_activity.class, intent).setup();
        home = app.get();
        settle();
        return home;
    }

    protected static void settle() {
        // One round runs only what is already queued. Answers that start further reads need more
        // rounds; eight covers the chains these tests make.
        for (int i = 0; i < 8; i++) TestApp.settle();
    }

    /** A finger's tap on a row of a list, down and up at its middle. */
    protected static void tap(RecyclerView list, View row) {
        // Row left and top are in the list's coordinates, which is where the events are sent.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up 50 ms after down, a short tap rather than a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    protected static Map<String, Object> user(String id, String username, String first, String last) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("id", id);
        doc.put("username", username);
        doc.put("firstName", first);
        doc.put("lastName", last);
        set("users/" + id, doc);
        return doc;
    }

    /** A post as the server publishes it to posts/{id}; the minute orders posts by age. */
    protected static Map<String, Object> post(String id, String userId, String type, int minute) {
        Map<String, Object> postType = new HashMap<>();
        postType.put("type", type);
        postType.put("blurType", "NONE");
        Map<String, Object> doc = new HashMap<>();
        doc.put("id", id);
        doc.put("userId", userId);
        doc.put("title", "Title " + id);
        doc.put("content", "About " + id);
        doc.put("postType", postType);
        doc.put("likes", 0);
        doc.put("numComments", 0);
        doc.put("donationAmount", 0);
        doc.put("contentMD5Hash", "md5-" + id);
        // Minute 3 gives 1_600_000_000_000 + 180_000 ms. Larger minutes are newer. The long factor
        // keeps the product from overflowing int.
        doc.put("createdAt", new Date(1_600_000_000_000L + minute * 60_000L));
        set("posts/" + id, doc);
        return doc;
    }

    /** A comment as the server keeps it (the server stamps createdAt). */
    protected static void comment(String id, String postId, String userId, String text, int minute) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("id", id);
        doc.put("postId", postId);
        doc.put("userId", userId);
        doc.put("content", text);
        doc.put("createdAt", new Date(1_600_000_000_000L + minute * 60_000L));
        set("comments/" + id, doc);
    }

    /** Puts a file in Firebase Storage at the path, as the server's post processing leaves it. */
    protected static void storeFile(String path, String content) {
        try {
            // Storage uploads from a Uri, so the content goes through a temp file; an I/O failure
            // fails the test.
            File file = File.createTempFile("upload", ".bin");
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            FirebaseStorage.getInstance().getReference().child(path)
                    .putFile(Uri.fromFile(file), new StorageMetadata.Builder().build());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, for answers that come from other threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 tries, 20 ms apart (about five seconds of sleep), before the assertion
        // fails.
        for (int wait = 0; wait < 250 && !condition.getAsBoolean(); wait++) {
            Thread.sleep(20);
            settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static void set(String path, Map<String, Object> doc) {
        // Splits at the last slash: "posts/m3" gives collection "posts" and document "m3". A path
        // with no slash throws.
        int slash = path.lastIndexOf('/');
        FirebaseFirestore.getInstance().collection(path.substring(0, slash))
                .document(path.substring(slash + 1)).set(doc);
    }

    /** Documents of a collection whose field has the value, read straight from the store. */
    protected static List<Map<String, Object>> docs(String collection, String field, Object value) {
        List<Map<String, Object>> found = new ArrayList<>();
        FirebaseFirestore.getInstance().collection(collection).whereEqualTo(field, value).get()
                .addOnSuccessListener(s -> {
                    // Filled only if the read answers within the one settle below; otherwise the
                    // list comes back empty.
                    for (DocumentSnapshot d : s.getDocuments()) found.add(d.getData());
                });
        TestApp.settle();
        return found;
    }

    protected static Map<String, Object> doc(String path) {
        // An array, because the listener cannot assign a local. It stays null if the read has not
        // answered or the document is missing.
        Map<String, Object>[] out = new Map[1];
        int slash = path.lastIndexOf('/');
        FirebaseFirestore.getInstance().collection(path.substring(0, slash))
                .document(path.substring(slash + 1)).get()
                .addOnSuccessListener(d -> out[0] = d.getData());
        TestApp.settle();
        return out[0];
    }

    protected RecyclerView feed() {
        return home.findViewById(R.id.compressed_feed);
    }

    /** Expands the feed card and taps it, which opens the post in DetailPosts. */
    protected void openFeedCard(int position) {
        // The first click expands the card; only then is the view that opens it in detail
        // clickable. The row is fetched again after the click.
        click(row(feed(), position).findViewById(R.id.post_content_box));
        click(row(feed(), position).findViewById(R.id.expand_post_view_parent));
        assertTrue(shownFragment() instanceof DetailPosts);
    }

    /** The DetailPosts row in sight, the post that was opened. */
    protected View openedPostRow() {
        return shownRow(shownFragment().getView().findViewById(R.id.details_view));
    }

    protected Fragment shownFragment() {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Clicks the view and lets the Firebase stand-ins answer. */
    protected static void click(View view) {
        view.performClick();
        settle();
    }

    /** The laid-out row of a RecyclerView that shows the adapter position. */
    protected static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when the position is not laid out, for example scrolled away.
        return holder == null ? null : holder.itemView;
    }

    /**
     * Runs the pending view animations under the group to their end and tells their views, as
     * the display's frames would (no frames are drawn here).
     */
    protected static void finishAnimations(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            Animation animation = child.getAnimation();
            if (animation == null) continue;
            // The first call starts the animation now; the second, a minute on, is past its end.
            animation.getTransformation(SystemClock.uptimeMillis(), new Transformation());
            animation.getTransformation(SystemClock.uptimeMillis() + 60_000, new Transformation());
            try {
                // onAnimationEnd is not public. Calling it lets the view react as it would after
                // the animation's last frame.
                Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
                onAnimationEnd.setAccessible(true);
                onAnimationEnd.invoke(child);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // Animations that fill after keep their end state, so they stay set.
            if (!animation.getFillAfter()) child.clearAnimation();
        }
        settle();
    }

    /** The row in the middle of the list's window, the one the user is looking at. */
    protected static View shownRow(RecyclerView list) {
        // Null when no row lies under the list's middle.
        return list.findChildViewUnder(list.getWidth() / 2f, list.getHeight() / 2f);
    }

    /** Every visible text under the view, in layout order. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Hidden or gone views are skipped with all they hold. Views merely out of sight still
        // count.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, so the result shows no empty brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
