/*
 * Stand-in for com.google.firebase:firebase-firestore (not served): EventListener, receives each
 * snapshot of a watched document or query, or an error.
 */
package com.google.firebase.firestore;

import android.support.annotation.Nullable;

public interface EventListener<T> {

    void onEvent(@Nullable T value, @Nullable FirebaseFirestoreException error);
}
