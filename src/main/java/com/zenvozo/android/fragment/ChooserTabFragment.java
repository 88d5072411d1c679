package com.zenvozo.android.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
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

    void showError(String message) {
        Log.e(mTag, message);
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        mListener = null;
    }
}
