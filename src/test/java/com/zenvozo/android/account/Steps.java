/*
 * Static helpers shared by the account tests. Each helper that can start asynchronous work (start,
 * click, account, userDoc, pick) ends with TestApp.settle(), so the caller sees its effects at
 * once. follow takes the intent an activity started and launches it the way Android would. account
 * writes the users/{uid} profile a sign-up leaves behind. userDoc, picture and pick read a profile
 * back and feed an image to a picker that was started for a result.
 */
package com.zenvozo.android.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenvozo.android.TestApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Small steps the account tests share: starting screens, typing, waiting out the app's delays. */
final class Steps {
    private Steps() {
    }

    /**
     * The default intent names only the activity class, with the application as context and no
     * extras.
     */
    static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible. The settle then
        // lets listeners registered in those steps deliver their first answers.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestApp.settle();
        return activity;
    }

    /** Starts the activity the given one started last, as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so the same started activity
        // can be followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        // Nothing started, or a different class started, fails with the intent that was actually
        // found (null when nothing was started).
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + next);
        }
        // Reuses the started intent, so its extras reach the new activity.
        return start(type, next);
    }

    /**
     * Unlike click, this does not settle the looper. Work that a text watcher posts runs only at
     * the next settle, click or waitFor.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        TestApp.settle();
    }

    /** Lets the clock run past the app's own delays (the progress dialogs wait 1 or 3 seconds). */
    static void waitFor(long millis) {
        // idleFor moves the main looper's clock forward and runs the tasks that fall due. The two
        // settles then run whatever those tasks post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        TestApp.settle();
        TestApp.settle();
    }

    /** The visible view showing exactly this text. */
    static View withText(Activity activity, String text) {
        // Searches depth-first from the decor view and returns the first match in child order.
        // Visibility is not checked.
        View found = find(activity.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError("no view shows \"" + text + "\"");
        }
        return found;
    }

    private static View find(View view, String text) {
        // contentEquals compares the shown text character by character, so "Start" never matches
        // "Start " or "start".
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** An email account with its profile document, as sign-up leaves it; it stays signed in. */
    static FirebaseUser account(String email, String password, String username) {
        // Creating the user also signs it in once settled. If creation fails, getCurrentUser() is
        // null and getUid() below throws a NullPointerException.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        TestApp.settle();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The names are fixed; only the username varies, so tests can make distinct users.
        Map<String, Object> doc = new HashMap<>();
        doc.put("id", user.getUid());
        doc.put("firstName", "Ada");
        doc.put("lastName", "Lovelace");
        doc.put("username", username);
        FirebaseFirestore.getInstance().collection("users").document(user.getUid()).set(doc);
        TestApp.settle();
        return user;
    }

    static Map<String, Object> userDoc(String uid) {
        // A one-element array lets the lambda store the result. It stays null if the read fails or
        // is not delivered by the settle, and getData() is null for a missing document.
        Map<String, Object>[] data = new Map[1];
        FirebaseFirestore.getInstance().collection("users").document(uid).get()
                .addOnSuccessListener(snapshot -> data[0] = snapshot.getData());
        TestApp.settle();
        return data[0];
    }

    /** A picture in the app's cache, as the gallery would hand it over. */
    static Uri picture() throws IOException {
        // The same file name is used on every call, so a second call overwrites the first picture.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Answers the picker the activity just opened with the given picture. */
    static void pick(Activity activity, Uri picture) {
        // The activity must have started the picker for a result. The answer carries the picture
        // as its data URI.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        TestApp.settle();
    }
}
