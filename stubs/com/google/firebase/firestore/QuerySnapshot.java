/*
 * Stand-in for com.google.firebase:firebase-firestore (not served): QuerySnapshot, the results of
 * a query at one moment, with the changes since the listener's previous results.
 */
package com.google.firebase.firestore;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps an unmodifiable copy of the results and derives the change list by path. Removed documents
 * come first, then, in result order, new ones (ADDED) and ones whose content differs (MODIFIED).
 */
public class QuerySnapshot {

    private final List<DocumentSnapshot> documents;
    private final List<DocumentChange> changes = new ArrayList<>();

    QuerySnapshot(List<DocumentSnapshot> before, List<DocumentSnapshot> after) {
        this.documents = Collections.unmodifiableList(new ArrayList<>(after));
        Map<String, DocumentSnapshot> previous = new HashMap<>();
        for (DocumentSnapshot document : before) previous.put(document.path(), document);
        Map<String, DocumentSnapshot> current = new HashMap<>();
        for (DocumentSnapshot document : after) current.put(document.path(), document);
        for (DocumentSnapshot document : before) {
            if (!current.containsKey(document.path())) {
                changes.add(new DocumentChange(document, DocumentChange.Type.REMOVED));
            }
        }
        for (DocumentSnapshot document : after) {
            DocumentSnapshot old = previous.get(document.path());
            if (old == null) {
                changes.add(new DocumentChange(document, DocumentChange.Type.ADDED));
            } else if (!old.sameContent(document)) {
                changes.add(new DocumentChange(document, DocumentChange.Type.MODIFIED));
            }
        }
    }

    @NonNull
    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }

    @NonNull
    public List<DocumentChange> getDocumentChanges() {
        return Collections.unmodifiableList(changes);
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public int size() {
        return documents.size();
    }

    /** Each document mapped onto the class, in result order. */
    @NonNull
    public <T> List<T> toObjects(@NonNull Class<T> clazz) {
        List<T> result = new ArrayList<>();
        for (DocumentSnapshot document : documents) result.add(document.toObject(clazz));
        return result;
    }
}
