package com.zenvozo.android.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

/**
 * Base of the new post chooser's photo, video and audio tabs: holds the host they report what
 * they made to, like a library pick, and shows their errors.
 */
abstract class ChooserTabFragment extends Fragment {
    final String mTag;
    final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private LibraryExplorerFragment.OnFragmentInteractionListener mListener;

    ChooserTabFragment(String tag) {
        mTag = tag;
    }

    /**
     * Hands the items to the host; an empty list keeps the host's Next off.
     */
    void selectPostItems(List<Uri> items) {
        if (mListener != null) {
            mListener.onSelectPostItems(items);
        }
    }

    /**
     * For example 75 gives "1:15".
     */
    static String formatTime(int seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * One tick of a recording's countdown: shows in the timer what is left of the given seconds
     * since startedAt, and returns the delay to the next whole second left, or -1 once none is.
     */
    static long countdown(TextView timer, int seconds, long startedAt) {
        // startedAt has to come from SystemClock.elapsedRealtime() too, since only that clock's
        // difference is taken. For example, seconds = 15 and 13,800 ms gone leave 1,200 ms.
        long remainingMillis = seconds * 1000L - (SystemClock.elapsedRealtime() - startedAt);
        if (remainingMillis <= 0) {
            timer.setText(formatTime(0));
            return -1;
        }
        // This rounds up so a partly used second still shows. 1,200 ms shows "0:02", and the timer
        // only reads "0:00" once nothing is left.
        timer.setText(formatTime((int) ((remainingMillis + 999) / 1000)));
        long delay = remainingMillis % 1000;
        // With 1,200 ms left the next tick is 200 ms away, where the display drops a second. An
        // exact whole second gives 0, so 1000 is used to keep the next tick from running at once.
        return delay == 0 ? 1000 : delay;
    }

    void showError(String message) {
        Log.e(mTag, message);
        Context context = getContext();
        // Once detached there is no context, so the error is only logged.
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity receives what the tabs make; attaching to anything else fails at once.
        if (context instanceof LibraryExplorerFragment.OnFragmentInteractionListener) {
            mListener = (LibraryExplorerFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detaching, selectPostItems drops its items.
        mListener = null;
    }
}
