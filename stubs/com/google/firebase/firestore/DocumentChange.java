/*
 * Stand-in for com.google.firebase:firebase-firestore (not served): DocumentChange, how one
 * document entered, changed in or left a query's results.
 */
package com.google.firebase.firestore;

import android.support.annotation.NonNull;

public class DocumentChange {

    public enum Type {
        ADDED,
        MODIFIED,
        REMOVED
    }

    private final DocumentSnapshot document;
    private final Type type;

    DocumentChange(DocumentSnapshot document, Type type) {
        this.document = document;
        this.type = type;
    }

    @NonNull
    public DocumentSnapshot getDocument() {
        return document;
    }

    @NonNull
    public Type getType() {
        return type;
    }
}
