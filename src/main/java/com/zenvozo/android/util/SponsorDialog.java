package com.zenvozo.android.util;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Dialog telling the user what sponsoring is: fans back a creator they like with credits.
 * It only informs; its button closes it.
 */
public class SponsorDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built in onCreateDialog so the fragment manager can build it again after a configuration
        // change. requireContext throws while the fragment is detached.
        return new AlertDialog.Builder(requireContext())
                .setTitle("Sponsors")
                .setMessage("Sponsors are fans who back a creator by sending credits to their posts.")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dismiss())
                .create();
    }
}
