/*
 * Stand-in for com.google.firebase:firebase-firestore (not served): SetOptions, makes set() merge
 * the given fields into the stored document instead of replacing it.
 */
package com.google.firebase.firestore;

import android.support.annotation.NonNull;

public final class SetOptions {

    /**
     * Only merge() exists here; the SDK also offers mergeFields.
     */
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {}

    @NonNull
    public static SetOptions merge() {
        return MERGE;
    }
}
