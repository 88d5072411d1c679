package com.zenvozo.android.money;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.zenvozo.android.TestApp;
import com.zenvozo.android.activity.home_activity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shared steps of the payment, posting and cash-out tests. */
final class Money {
    private Money() {
    }

    /** Signs a new account in, with its users/{uid} document, and lets the app's home screen load it. */
    static home_activity signedInHome() {
        // Sign-up ends on the auth task, which the settle below runs before getCurrentUser is
        // read.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret12");
        settle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Written before the home screen is built, so its first load finds the profile.
        put("users/" + uid, "id", uid, "username", "ann", "firstName", "Ann", "lastName", "Lee");
        home_activity home = Robolectric.buildActivity(home_activity.class).setup().get();
        settle();
        return home;
    }

    static String uid() {
        // This is only valid once signedInHome's home screen has loaded the signed-in user into
        // cUser.
        return home_activity.cUser.getId();
    }

    /** Puts a document in place as the server would, fields given as name, value pairs. */
    static void put(String path, Object... fields) {
        Map<String, Object> map = new HashMap<>();
        // Fields come in name, value pairs. An odd count throws on the missing value, and a name
        // that isn't a String throws on the cast.
        for (int i = 0; i < fields.length; i += 2) {
            map.put((String) fields[i], fields[i + 1]);
        }
        // set replaces the whole document, so any fields not given here are dropped.
        ref(path).set(map);
        settle();
    }

    /** A document's fields, empty if it doesn't exist. */
    static Map<String, Object> doc(String path) {
        Map<String, Object> found = new HashMap<>();
        // Only success fills the map, so a failed read also returns it empty.
        ref(path).get().addOnSuccessListener(snapshot -> {
            if (snapshot.exists()) found.putAll(snapshot.getData());
        });
        settle();
        return found;
    }

    private static DocumentReference ref(String path) {
        // Segments alternate collection and document and must come in pairs. For example,
        // "users/u1/stripe/card" is document card of collection stripe under users/u1. An odd
        // count throws.
        String[] parts = path.split("/");
        DocumentReference ref =
                FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) {
            ref = ref.collection(parts[i]).document(parts[i + 1]);
        }
        return ref;
    }

    /** An image post by another user, as the server publishes it. */
    static void putPost(String postId, int donationAmount, Integer donationGoal) {
        // The author is written first so the post's userId names an existing user.
        put("users/bob", "id", "bob", "username", "bob", "firstName", "Bob", "lastName", "Ray");
        Map<String, Object> type = new HashMap<>();
        type.put("type", "IMAGE");
        type.put("blurType", "ONE");
        put("posts/" + postId, "id", postId, "userId", "bob", "title", "Sunset", "content", "#sun",
                "postType", type, "createdAt", new Date(), "donationAmount", donationAmount,
                "donationGoal", donationGoal, "likes", 0, "contentMD5Hash", "h1");
    }

    /** The documents of a collection, e.g. users/{uid}/donations. */
    static List<Map<String, Object>> docs(String collectionPath) {
        // A collection path has an odd segment count. "users/u1/donations" runs the loop once,
        // with i = 1, reaching collection donations of users/u1.
        String[] parts = collectionPath.split("/");
        CollectionReference ref = FirebaseFirestore.getInstance().collection(parts[0]);
        for (int i = 1; i < parts.length; i += 2) {
            ref = ref.document(parts[i]).collection(parts[i + 1]);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        ref.get().addOnSuccessListener((QuerySnapshot snapshots) -> {
            for (DocumentSnapshot snapshot : snapshots.getDocuments()) result.add(snapshot.getData());
        });
        settle();
        return result;
    }

    /**
     * TestApp.settle(), then whatever that left queued: a task's listeners are posted as it
     * completes and don't always run in the same pass.
     */
    static void settle() {
        TestApp.settle();
        TestApp.settle();
    }

    /** Runs the main looper for the given seconds, half a second at a time. */
    static void pass(double seconds) {
        // Two calls per second, rounded up: 1.5 gives 3 calls, 2 gives 4, and 1.2 gives 3.
        for (int i = 0; i < seconds * 2; i++) TestApp.settle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks an enabled view, waiting a few frames for it to be laid out (e.g. a list's rows). */
    static void click(View root, int id) {
        View view = root.findViewById(id);
        // At most ten settles. A view still missing after that fails the test on the next line.
        for (int i = 0; view == null && i < 10; i++) {
            settle();
            view = root.findViewById(id);
        }
        if (!view.isEnabled()) throw new AssertionError(view + " is disabled");
        // performClick returns false when no click listener is set.
        if (!view.performClick()) throw new AssertionError("nothing listens to " + view);
        settle();
    }

    /** The dialog fragment of the given type shown by the activity or any fragment in it. */
    static <T extends DialogFragment> T shown(Activity activity, Class<T> type) {
        T found = shownOrNull(activity, type);
        if (found == null) throw new AssertionError(type.getSimpleName() + " is not shown");
        return found;
    }

    static <T extends DialogFragment> T shownOrNull(Activity activity, Class<T> type) {
        T found = find(((FragmentActivity) activity).getSupportFragmentManager(), type);
        // A fragment that is still attached but whose dialog has closed counts as not shown.
        return found != null && found.getDialog() != null && found.getDialog().isShowing() ? found : null;
    }

    /**
     * Runs the main looper until the condition holds, for work that ends on other threads: uploads,
     * or Stripe's client failing to reach its server (at most 90 s, past its connect timeout).
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 900 rounds of 100 ms make the 90 s. The sleep lets other threads progress, and settle
        // runs what they posted back.
        for (int i = 0; i < 900 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            settle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not met in time");
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        // Depth first, each fragment before its children, and the first match wins.
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
            T child = find(fragment.getChildFragmentManager(), type);
            if (child != null) return child;
        }
        return null;
    }

    static View sheet(DialogFragment fragment) {
        return fragment.getDialog().getWindow().getDecorView();
    }
}
