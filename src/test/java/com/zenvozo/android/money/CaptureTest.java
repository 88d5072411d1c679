/*
 * Records audio through NewPostChooserActivity and checks that the recording is handed on to
 * PostSubmitOptionsActivity. The record-audio permission is granted before the screen opens. The
 * test picks the first recording interval from the dialog, starts recording, and advances the
 * clock past that interval with pass. It then checks that Next became enabled and that the started
 * intent carries one item whose file ends in ".m4a".
 */
package com.zenvozo.android.money;

import static com.zenvozo.android.money.Money.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.zenvozo.android.R;
import com.zenvozo.android.TestApp;
import com.zenvozo.android.activity.NewPostChooserActivity;
import com.zenvozo.android.activity.PostSubmitOptionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 22 through a recorder: Robolectric's media shadows stand in for the microphone. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    @Before
    public void setUp() {
        TestApp.boot();
        // Granted up front, so recording starts without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void audioRecordedForTheChosenIntervalIsHandedOnToTheSubmitOptions() {
        NewPostChooserActivity chooser = Robolectric.buildActivity(NewPostChooserActivity.class).setup().get();
        View screen = chooser.getWindow().getDecorView();
        click(screen, R.id.navigation_audio);
        // Tapping the audio tab opens a dialog that lists the recording intervals.
        AlertDialog intervals = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView choices = intervals.getListView();
        // The first item is the 30-second interval that the pass below waits out.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        intervals.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        click(screen, R.id.btn_record);
        // Next stays disabled while the recording is running.
        assertFalse(screen.findViewById(R.id.btn_next).isEnabled());
        pass(31); // the 30 seconds chosen, then the recorder stops by itself
        assertTrue(screen.findViewById(R.id.btn_next).isEnabled());

        click(screen, R.id.btn_next);
        // Next starts the submit options for a result, which is why the for-result queue is read.
        Intent next = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(PostSubmitOptionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("numberOfPostItems", 0));
        assertTrue(next.getStringArrayListExtra("postFileUrl").get(0).endsWith(".m4a"));
    }
}
