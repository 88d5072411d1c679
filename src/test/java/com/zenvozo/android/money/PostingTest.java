package com.zenvozo.android.money;

import static com.zenvozo.android.money.Money.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.storage.FirebaseStorage;
import com.zenvozo.android.R;
import com.zenvozo.android.TestApp;
import com.zenvozo.android.activity.NewPostChooserActivity;
import com.zenvozo.android.activity.NewTextPostActivity;
import com.zenvozo.android.activity.PostSubmitOptionsActivity;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.fragment.DonationPickerDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Jobs 21 (text post) and 22 (photo, video or audio post handed on to PostSubmitOptionsActivity). */
@RunWith(RobolectricTestRunner.class)
public class PostingTest {
    private home_activity home;

    @Before
    public void setUp() {
        TestApp.boot();
        home = signedInHome();
    }

    @Test
    public void textPostWithAGoalGoesToPendingPostsAndStorage() throws Exception {
        NewPostChooserActivity chooser = openChooser();
        click(chooser.getWindow().getDecorView(), R.id.navigation_text);
        NewTextPostActivity post = Robolectric.buildActivity(NewTextPostActivity.class,
                shadowOf(chooser).getNextStartedActivity()).setup().get();
        View screen = post.getWindow().getDecorView();
        type(screen, R.id.act_input_title, "Hello");
        type(screen, R.id.act_input_post, "First words");
        click(screen, R.id.spn_donation_amount);
        pick(post, 1);
        assertEquals("$1.00", text(screen, R.id.spn_donation_amount));

        click(screen, R.id.btn_post);
        waitFor(post::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        Map<String, Object> pending = onlyPending();
        assertEquals("Hello", pending.get("title"));
        assertEquals("First words", pending.get("content"));
        assertEquals(uid(), pending.get("userId"));
        // a 10-credit goal, 10 units to a credit
        assertEquals(100L, ((Number) pending.get("donationGoal")).longValue());
        assertEquals("TEXT", ((Map<?, ?>) pending.get("postType")).get("type"));
        assertEquals("{\"text\":\"First words\"}", new String(stored(pending, "content"), StandardCharsets.UTF_8));
    }

    @Test
    public void photosChosenInTheChooserArePostedThroughTheSubmitOptions() throws Exception {
        NewPostChooserActivity chooser = openChooser();
        View chooserScreen = chooser.getWindow().getDecorView();
        assertFalse(chooserScreen.findViewById(R.id.btn_next).isEnabled());
        // what the library (or the camera) hands the chooser when photos are picked
        chooser.onSelectPostItems(Arrays.asList(photo("a.png"), photo("b.png")));
        click(chooserScreen, R.id.btn_next);
        ShadowActivity.IntentForResult next = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(PostSubmitOptionsActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals("image/png", next.intent.getStringExtra("postType"));
        assertEquals(2, next.intent.getIntExtra("numberOfPostItems", 0));

        PostSubmitOptionsActivity submit = Robolectric.buildActivity(PostSubmitOptionsActivity.class, next.intent)
                .setup().get();
        View screen = submit.getWindow().getDecorView();
        type(screen, R.id.et_post_title, "Beach");
        type(screen, R.id.et_post_tags, "sun, #sea");
        click(screen, R.id.btn_donation_goal);
        pick(submit, 2);
        click(screen, R.id.btn_post);
        waitFor(submit::isFinishing);

        Map<String, Object> pending = onlyPending();
        assertEquals("Beach", pending.get("title"));
        assertEquals("#sun #sea", pending.get("content"));
        assertEquals(1000L, ((Number) pending.get("donationGoal")).longValue());
        Map<?, ?> type = (Map<?, ?>) pending.get("postType");
        assertEquals("IMAGE", type.get("type"));
        assertEquals("TWO", type.get("blurType"));
        assertTrue(stored(pending, "content").length > 0);
        assertTrue(stored(pending, "content2").length > 0);

        assertEquals(Activity.RESULT_OK, shadowOf(submit).getResultCode());
        shadowOf(chooser).receiveResult(next.intent, Activity.RESULT_OK, null);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
    }

    @Test
    public void nothingHandedOnCannotBePosted() {
        PostSubmitOptionsActivity submit = Robolectric.buildActivity(PostSubmitOptionsActivity.class,
                new Intent(home, PostSubmitOptionsActivity.class).putExtra("postType", "image/png")).setup().get();
        settle();
        assertFalse(submit.findViewById(R.id.btn_post).isEnabled());
        assertEquals("Nothing was chosen to post", toast());
        assertTrue(docs("posts_pending").isEmpty());
    }

    /** A chosen file that can't be read any more: its upload fails, and the screen says so and stays. */
    @Test
    public void aFailedUploadIsShownAndTheScreenStays() throws Exception {
        String gone = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.mp4")).toString();
        PostSubmitOptionsActivity submit = Robolectric.buildActivity(PostSubmitOptionsActivity.class,
                new Intent(home, PostSubmitOptionsActivity.class).putExtra("postType", "video/mp4")
                        .putStringArrayListExtra(PostSubmitOptionsActivity.EXTRA_POST_FILE_URL,
                                new ArrayList<>(List.of(gone)))).setup().get();
        click(submit.getWindow().getDecorView(), R.id.btn_post);
        waitFor(() -> submit.isFinishing() || "Unable to post please try again".equals(toast()));
        assertFalse(submit.isFinishing());
        assertTrue(submit.findViewById(R.id.btn_post).isEnabled());
    }

    /** The home tab's post button starts the chooser for a result. */
    private NewPostChooserActivity openChooser() {
        click(home.getWindow().getDecorView(), R.id.navigation_post);
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        NewPostChooserActivity chooser = Robolectric.buildActivity(NewPostChooserActivity.class, intent).setup().get();
        settle();
        return chooser;
    }

    /** Picks a row of the goal picker the screen opened. */
    private static void pick(Activity activity, int row) {
        DonationPickerDialogFragment picker = shown(activity, DonationPickerDialogFragment.class);
        ListView list = sheet(picker).findViewById(R.id.fragment_donation_picker_dialog_lv);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        settle();
    }

    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static Map<String, Object> onlyPending() {
        List<Map<String, Object>> pending = docs("posts_pending");
        assertEquals(1, pending.size());
        return pending.get(0);
    }

    private static byte[] stored(Map<String, Object> post, String name) throws Exception {
        File file = FirebaseStorage.getInstance().getReference()
                .child("posts/" + post.get("id") + "/private/" + name).storedFile();
        assertTrue(name + " was not uploaded", file.isFile());
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    private static Uri photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
