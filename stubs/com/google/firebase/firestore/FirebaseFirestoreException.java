/*
 * Stand-in for com.google.firebase:firebase-firestore (not served): FirebaseFirestoreException, the
 * error a snapshot listener can be handed.
 */
package com.google.firebase.firestore;

import android.support.annotation.NonNull;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {

    public FirebaseFirestoreException(@NonNull String detailMessage) {
        super(detailMessage);
    }
}
