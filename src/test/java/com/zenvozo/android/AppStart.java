/*
 * Drives the app from its launcher activity under Robolectric, following up to ten started screens
 * and recording each one's visible text and an image. Each pass builds the activity named by the
 * intent the previous one started, runs the main looper for half a second, then hands it to show.
 * The onboarding screen is clicked through page by page until it starts something. The shot
 * counter is shared across all screens, so file names sort in visit order. TestApp.boot must run
 * before the first activity is built.
 */
package com.zenvozo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvozo.android.activity.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does, with Robolectric as its host: launches SplashScreen (the launcher),
 * follows each activity it starts, and for each screen prints its visible texts and saves a screenshot
 * under target/screens. Not one of the tests: run it by name, {@code mvn -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Relative to the process's working directory; start creates it before the first screenshot is
     * written.
     */
    private final File dir = new File("target/screens");
    /**
     * show pre-increments this, so the first screen is 01, and the two-digit prefix keeps names
     * sorting in visit order up to 99.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        dir.mkdirs();
        // Pauses frame callbacks, starts the Firebase and Facebook init providers from the
        // manifest and resets stored data, all before any activity exists.
        TestApp.boot();
        Intent next = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class);
        // Ten screens at most, so a cycle between screens cannot loop forever; the loop also ends
        // when a screen starts nothing.
        for (int screens = 0; next != null && screens < 10; screens++) {
            // Resolves the started intent's component by name; asSubclass throws if that class is
            // not an Activity.
            Class<? extends Activity> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start, resume and visible, so the window has a laid-out decor
            // view to draw.
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            // Runs what is due on the main looper within 500 ms, so posted and delayed work lands
            // before the screen is recorded.
            TestApp.settle();
            show(activity);
            if (activity instanceof OnboardingActivity) {
                // Walks the onboarding pages with the next button, as a first-run user does.
                View nextButton = activity.findViewById(R.id.btn_next);
                // peek leaves the started intent in place, so getNextStartedActivity below still
                // returns it; until the last page starts something, each click shows another page.
                while (shadowOf(activity).peekNextStartedActivity() == null) {
                    nextButton.performClick();
                    TestApp.settle();
                    show(activity);
                }
            }
            // Consumes the started intent; null ends the loop.
            next = shadowOf(activity).getNextStartedActivity();
        }
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // For example, the third shot, of SplashScreen, is named "03-SplashScreen".
        String name = String.format("%02d-%s", ++shot, activity.getClass().getSimpleName());
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        // Each text arrives with a leading space, giving lines like "== 01-SplashScreen: [a] [b]".
        System.out.println("== " + name + ":" + texts);
        // createBitmap rejects a zero width or height, so an unmeasured window gets only its texts
        // printed.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Buttons and EditTexts are TextViews too; empty ones are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
