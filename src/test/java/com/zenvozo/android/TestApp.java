package com.zenvozo.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.algolia.search.server.SearchServer;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.Duration;

/** What the device does before the app's first screen, for the tests and AppStart. */
public final class TestApp {
    private TestApp() {
    }

    /**
     * Starts the FirebaseInitProvider and FacebookInitProvider the manifest declares (Robolectric
     * creates no providers), with empty Firestore, Auth and search stand-ins (the search one on the
     * host the app's settings name), and frames that run only as the clock moves, so an endless
     * animation can't hold the looper.
     */
    public static void boot() {
        ShadowChoreographer.setPaused(true);
        // Removes the apps of the previous run so FirebaseInitProvider can set up the default app
        // again.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.zenvozo.android.firebaseinitprovider");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.zenvozo.android.FacebookInitProvider");
        // Cleared after the providers start, so each run begins with no documents and nobody
        // signed in.
        FirebaseFirestore.getInstance().resetForTests();
        FirebaseAuth.getInstance().resetForTests();
        try {
            SearchServer.start(RuntimeEnvironment.getApplication().getResources()
                    .getStringArray(R.array.search_hosts)[0]);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("The search stand-in could not start", e);
        }
    }

    /** Runs what the main looper has due within half a second. */
    public static void settle() {
        // idleFor moves the clock, which is what lets the paused frames and delayed posts within
        // that half second run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
