/*
 * Inflates a layout with no behaviour of its own and, once its view exists, asks the host to hide
 * the app logo. The host is held as an OnFragmentInteractionListener from attach to detach.
 */
package com.zenvozo.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvozo.android.R;

/**
 * A placeholder screen with no content of its own. Its host has to implement
 * {@link OnFragmentInteractionListener}; when the screen is shown it asks the host to hide the
 * toolbar logo.
 */
public class BlankFragment extends Fragment {
    private OnFragmentInteractionListener mListener;

    public BlankFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blank, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onAttach always runs before the view is created, so the listener is normally set here;
        // the check only guards the detached case.
        if (mListener != null)
            mListener.hideAppLogo();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails when the fragment is attached, not
        // later when the logo call is made.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment does not keep a reference to an activity it has left.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void hideAppLogo();
    }
}
