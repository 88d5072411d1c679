/*
 * Robolectric tests of posting from the home screen. The post button opens a chooser activity,
 * which goes either to NewTextPostActivity or, for chosen media, to PostSubmitOptionsActivity.
 * Since Robolectric starts no activity itself, each test rebuilds the next screen from the intent
 * the previous one recorded. Results are checked in the single posts_pending document and in the
 * files stored under posts/{id}/private/ in Firebase Storage. Helpers write small PNG files into
 * the cache directory and serve chosen files to the library tab through a registered media
 * provider.
 */
package com.zenvozo.android.money;

import static com.zenvozo.android.money.Money.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.storage.FirebaseStorage;
import com.zenvozo.android.R;
import com.zenvozo.android.TestApp;
import com.zenvozo.android.activity.NewPostChooserActivity;
import com.zenvozo.android.activity.NewTextPostActivity;
import com.zenvozo.android.activity.PostSubmitOptionsActivity;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.adapters.LibraryGridViewAdapter;
import com.zenvozo.android.fragment.AudioPreviewFragment;
import com.zenvozo.android.fragment.DonationPickerDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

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
        // Each test gets a fresh app and a newly signed-in user.
        TestApp.boot();
        home = signedInHome();
    }

    @Test
    public void textPostWithAGoalGoesToPendingPostsAndStorage() throws Exception {
        NewPostChooserActivity chooser = openChooser();
        click(chooser.getWindow().getDecorView(), R.id.navigation_text);
        // The chooser only records the intent it started; the text post screen is built from that
        // recorded intent.
        NewTextPostActivity post = Robolectric.buildActivity(NewTextPostActivity.class,
                shadowOf(chooser).getNextStartedActivity()).setup().get();
        View screen = post.getWindow().getDecorView();
        type(screen, R.id.act_input_title, "Hello");
        type(screen, R.id.act_input_post, "First words");
        click(screen, R.id.spn_donation_amount);
        // Row 1 of the goal picker, shown on the button as $1.00.
        pick(post, 1);
        assertEquals("$1.00", text(screen, R.id.spn_donation_amount));

        click(screen, R.id.btn_post);
        // Posting finishes on other threads, so the test waits until the screen finishes.
        waitFor(post::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        Map<String, Object> pending = onlyPending();
        assertEquals("Hello", pending.get("title"));
        assertEquals("First words", pending.get("content"));
        assertEquals(uid(), pending.get("userId"));
        // a 10-credit goal, 10 units to a credit
        assertEquals(100L, ((Number) pending.get("donationGoal")).longValue());
        assertEquals("TEXT", ((Map<?, ?>) pending.get("postType")).get("type"));
        // A text post's body is uploaded as a JSON file named content.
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
        // The chooser hands on the first item's MIME type and the number of items.
        assertEquals("image/png", next.intent.getStringExtra("postType"));
        assertEquals(2, next.intent.getIntExtra("numberOfPostItems", 0));

        PostSubmitOptionsActivity submit = Robolectric.buildActivity(PostSubmitOptionsActivity.class, next.intent)
                .setup().get();
        View screen = submit.getWindow().getDecorView();
        type(screen, R.id.et_post_title, "Beach");
        // Tags with and without a leading #, separated by a comma and a space.
        type(screen, R.id.et_post_tags, "sun, #sea");
        click(screen, R.id.btn_donation_goal);
        pick(submit, 2);
        click(screen, R.id.btn_post);
        waitFor(submit::isFinishing);

        Map<String, Object> pending = onlyPending();
        assertEquals("Beach", pending.get("title"));
        // The tags become the content, each with one leading # and joined by single spaces: "sun,
        // #sea" gives "#sun #sea".
        assertEquals("#sun #sea", pending.get("content"));
        // Row 2 of the goal picker is stored as 1000 units.
        assertEquals(1000L, ((Number) pending.get("donationGoal")).longValue());
        Map<?, ?> type = (Map<?, ?>) pending.get("postType");
        assertEquals("IMAGE", type.get("type"));
        assertEquals("TWO", type.get("blurType"));
        // Two photos are uploaded as content and content2.
        assertTrue(stored(pending, "content").length > 0);
        assertTrue(stored(pending, "content2").length > 0);

        assertEquals(Activity.RESULT_OK, shadowOf(submit).getResultCode());
        // The submit screen's result is fed back to the chooser, which then finishes with
        // RESULT_OK too.
        shadowOf(chooser).receiveResult(next.intent, Activity.RESULT_OK, null);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
    }

    @Test
    public void anotherTabDropsTheChosenItemsAndTurnsNextOff() throws Exception {
        NewPostChooserActivity chooser = openChooser();
        View screen = chooser.getWindow().getDecorView();
        chooser.onSelectPostItems(Arrays.asList(photo("a.png")));
        click(screen, R.id.navigation_audio);
        assertFalse(screen.findViewById(R.id.btn_next).isEnabled());
    }

    @Test
    public void nothingHandedOnCannotBePosted() {
        // A post type is given but no file list, so there is nothing to upload.
        PostSubmitOptionsActivity submit = Robolectric.buildActivity(PostSubmitOptionsActivity.class,
                new Intent(home, PostSubmitOptionsActivity.class).putExtra("postType", "image/png")).setup().get();
        settle();
        assertFalse(submit.findViewById(R.id.btn_post).isEnabled());
        assertEquals("Nothing was chosen to post", toast());
        assertTrue(docs("posts_pending").isEmpty());
    }

    @Test
    public void libraryGridShowsVideosWithoutADurationAndUnmarksADroppedPick() throws Exception {
        // Maps .mp4 to video/mp4 so the grid treats clip.mp4 as a video; the file itself is never
        // written.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        LibraryGridViewAdapter grid = new LibraryGridViewAdapter(home,
                Arrays.asList(photo("a.png"), Uri.fromFile(new File(home.getCacheDir(), "clip.mp4"))));
        FrameLayout parent = new FrameLayout(home);
        // the video has no duration metadata, unpicked and then picked
        grid.bindViewHolder(grid.createViewHolder(parent, grid.getItemViewType(1)), 1);
        grid.toggleSelected(1);
        RecyclerView.ViewHolder picked = grid.createViewHolder(parent, grid.getItemViewType(1));
        grid.bindViewHolder(picked, 1);
        assertEquals("0:00", ((TextView) picked.itemView.findViewById(R.id.time_card)).getText().toString());

        // Each entry is the start of a range the adapter reported as changed.
        List<Integer> rebound = new ArrayList<>();
        grid.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                rebound.add(start);
            }
        });
        grid.toggleSelected(1);
        grid.toggleSelected(0);
        grid.toggleSelected(1);
        // The three toggles must report four changes in all, starting at 1, 0, 0 and 1 in that
        // order.
        assertEquals(List.of(1, 0, 0, 1), rebound);
    }

    @Test
    public void aLibraryPhotosPreviewUnblursWhenItsEyeIsTapped() throws Exception {
        NewPostChooserActivity chooser = openLibrary(photo("a.png"));
        View screen = chooser.getWindow().getDecorView();
        TextView prompt = screen.findViewById(R.id.textView2);
        // The prompt's text reaching this string resource marks the library photo's preview as
        // loaded.
        waitFor(() -> prompt.getText().toString().equals(chooser.getString(R.string.activity_post_submit_options_textView2_text)));
        click(screen, R.id.tab_to_unblur_eye);
        assertEquals(chooser.getString(R.string.blur_photo_prompt), prompt.getText().toString());
    }

    @Test
    public void leavingTheLibraryWhileItsPhotoLoadsKeepsTheChooserRunning() throws Exception {
        NewPostChooserActivity chooser = openLibrary(photo("a.png"));
        ((BottomNavigationView) chooser.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_photo);
        chooser.getSupportFragmentManager().executePendingTransactions();
        pass(2); // the photo's load ends on Glide's threads
        assertFalse(chooser.isFinishing());
    }

    @Test
    public void anAudioPreviewNotYetShownCanBeHidden() {
        // Passes if hiding a fragment that was never attached throws nothing.
        AudioPreviewFragment.newInstance(Uri.parse("file:///a.mp3")).setUserVisibleHint(false);
    }

    /** The library tab, with the device's media store holding the files; no load has ended yet. */
    private NewPostChooserActivity openLibrary(Uri... files) {
        // Any query on the media authority returns one DATA row, the file's path, for each given
        // file.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Files.FileColumns.DATA});
                for (Uri file : files) cursor.addRow(new Object[]{file.getPath()});
                return cursor;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String where, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        // Granted so the library tab can list the media store's files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NewPostChooserActivity chooser = openChooser();
        ((BottomNavigationView) chooser.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_library);
        FragmentManager fragments = chooser.getSupportFragmentManager();
        fragments.executePendingTransactions();
        // The library fragment adds child fragments, whose transactions are also run so the tab is
        // built before the test goes on.
        fragments.findFragmentById(R.id.fragmentContainer).getChildFragmentManager().executePendingTransactions();
        return chooser;
    }

    /** A chosen file that can't be read any more: its upload fails, and the screen says so and stays. */
    @Test
    public void aFailedUploadIsShownAndTheScreenStays() throws Exception {
        // gone.mp4 is never created, so reading it for the upload fails.
        String gone = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.mp4")).toString();
        PostSubmitOptionsActivity submit = Robolectric.buildActivity(PostSubmitOptionsActivity.class,
                new Intent(home, PostSubmitOptionsActivity.class).putExtra("postType", "video/mp4")
                        .putStringArrayListExtra(PostSubmitOptionsActivity.EXTRA_POST_FILE_URL,
                                new ArrayList<>(List.of(gone)))).setup().get();
        click(submit.getWindow().getDecorView(), R.id.btn_post);
        // Stops on whichever comes first, finishing or the failure toast, so a wrong outcome fails
        // the asserts below rather than timing out.
        waitFor(() -> submit.isFinishing() || "Unable to post please try again".equals(toast()));
        assertFalse(submit.isFinishing());
        // The post button is enabled again after the failure, so the user can retry.
        assertTrue(submit.findViewById(R.id.btn_post).isEnabled());
    }

    /** The home tab's post button starts the chooser for a result. */
    private NewPostChooserActivity openChooser() {
        click(home.getWindow().getDecorView(), R.id.navigation_post);
        // The chooser is started for a result, so its result can go back to the home screen.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        NewPostChooserActivity chooser = Robolectric.buildActivity(NewPostChooserActivity.class, intent).setup().get();
        settle();
        return chooser;
    }

    /** Picks a row of the goal picker the screen opened. */
    private static void pick(Activity activity, int row) {
        DonationPickerDialogFragment picker = shown(activity, DonationPickerDialogFragment.class);
        ListView list = sheet(picker).findViewById(R.id.fragment_donation_picker_dialog_lv);
        // Clicks the row with a view built by the list's own adapter, the row index standing in
        // for the item id too.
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
        // Fails with the file's name rather than a read error when nothing was uploaded.
        assertTrue(name + " was not uploaded", file.isFile());
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    private static Uri photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A blank 40 by 30 bitmap saved as a PNG is enough for the screens to load and upload.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
