/*
 * Stand-in for com.google.firebase:firebase-firestore (not served): CollectionReference, a
 * collection's path in the in-memory store; as a Query it matches all its documents.
 */
package com.google.firebase.firestore;

import android.support.annotation.NonNull;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    /** A reference to a new document with a fresh random id; nothing is written yet. */
    @NonNull
    public DocumentReference document() {
        return new DocumentReference(firestore, collectionPath + "/" + firestore.newId());
    }

    @NonNull
    public DocumentReference document(@NonNull String documentPath) {
        if (documentPath == null) {
            throw new NullPointerException("Provided document path must not be null.");
        }
        if (documentPath.isEmpty()) {
            throw new IllegalArgumentException("Provided document path must not be empty.");
        }
        return new DocumentReference(firestore,
                FirebaseFirestore.checkPath(collectionPath + "/" + documentPath, false));
    }
}
