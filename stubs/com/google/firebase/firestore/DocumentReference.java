/*
 * Stand-in for com.google.firebase:firebase-firestore (not served): DocumentReference, one
 * document's path in the in-memory store, with its reads, writes and snapshot listeners.
 */
package com.google.firebase.firestore;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import java.util.Map;

/**
 * Points at one document path in the process-wide in-memory store. Writes are applied at once, and
 * listeners re-read the document after each store write, reporting only when its content differs.
 */
public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    @NonNull
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    String path() {
        return path;
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        if (collectionPath == null) {
            throw new NullPointerException("Provided collection path must not be null.");
        }
        return new CollectionReference(firestore,
                FirebaseFirestore.checkPath(path + "/" + collectionPath.replaceAll("^/+", ""), true));
    }

    @NonNull
    public Task<Void> set(@NonNull Object data) {
        return write(data, false);
    }

    @NonNull
    public Task<Void> set(@NonNull Object data, @NonNull SetOptions options) {
        return write(data, true);
    }

    private Task<Void> write(Object data, boolean merge) {
        Map<String, Object> fields = CustomClassMapper.toDocumentData(data);
        firestore.write(path, fields, merge);
        Task<Void> done = FirebaseFirestore.completed(null);
        BillingServer.requestWritten(firestore, path);
        return done;
    }

    @NonNull
    public Task<Void> delete() {
        firestore.remove(path);
        return FirebaseFirestore.completed(null);
    }

    @NonNull
    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.completed(snapshot());
    }

    DocumentSnapshot snapshot() {
        return new DocumentSnapshot(path, firestore.read(path));
    }

    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<DocumentSnapshot> listener) {
        return addSnapshotListener(MetadataChanges.EXCLUDE, listener);
    }

    /**
     * Writes here are committed at once, so there are never metadata-only changes: both
     * MetadataChanges values give the same events. The listener hears the document now, then after
     * every write that changes it.
     */
    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull MetadataChanges metadataChanges,
                                                    @NonNull EventListener<DocumentSnapshot> listener) {
        return firestore.watch(new SnapshotWatch(firestore) {
            private DocumentSnapshot last;

            @Override
            void check() {
                DocumentSnapshot now = snapshot();
                if (last != null && now.sameContent(last)) return;
                last = now;
                // The error argument is always null in this stub, whereas Firestore can hand a
                // listener an error such as a permission failure.
                deliver(() -> listener.onEvent(now, null));
            }
        });
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DocumentReference && path.equals(((DocumentReference) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
