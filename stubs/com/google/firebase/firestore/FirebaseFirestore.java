/*
 * Stand-in for com.google.firebase:firebase-firestore (not served): FirebaseFirestore, the entry
 * point, and here also the one process-wide in-memory store of documents (keyed by path such as
 * "users/{uid}/donations/{id}", sub-collections included) with its snapshot listeners. Writes are
 * applied at once; listener events and task results are delivered on the main looper. Writes the
 * app makes to payment request documents are handed to BillingServer.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static FirebaseFirestore instance;

    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<SnapshotWatch> watches = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private FirebaseFirestore() {}

    /**
     * Unlike the SDK, which throws when no default FirebaseApp is initialized, this always returns
     * the one process-wide in-memory store.
     */
    @NonNull
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(this, checkPath(collectionPath, true));
    }

    /**
     * For tests: empties the store, drops every snapshot listener and sets the billing server
     * back to refusing.
     */
    public synchronized void resetForTests() {
        documents.clear();
        for (SnapshotWatch watch : watches) watch.stop();
        watches.clear();
        BillingServer.setAccepting(false);
    }

    // ---- store ----

    /** A new random 20-character document id, as the SDK makes them. */
    String newId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        return id.toString();
    }

    /** A copy of the stored document, or null. */
    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : Values.copyMap(data);
    }

    /** Snapshots of the documents directly in a collection, in document id order. */
    synchronized List<DocumentSnapshot> readCollection(String collectionPath) {
        List<DocumentSnapshot> result = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> entry : documents.tailMap(prefix).entrySet()) {
            String path = entry.getKey();
            if (!path.startsWith(prefix)) break;
            if (path.indexOf('/', prefix.length()) >= 0) continue;
            result.add(new DocumentSnapshot(path, Values.copyMap(entry.getValue())));
        }
        return result;
    }

    /**
     * Writes fields into a document: replacing it, or with merge, merging them into what is
     * stored (nested maps field by field). FieldValue markers are resolved against the stored
     * values. Then every listener is checked.
     */
    synchronized void write(String path, Map<String, Object> fields, boolean merge) {
        Map<String, Object> stored = documents.get(path);
        Map<String, Object> result = merge && stored != null ? Values.copyMap(stored) : new TreeMap<>();
        mergeInto(result, fields);
        documents.put(path, result);
        notifyWatches();
    }

    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> target, Map<String, Object> fields) {
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof FieldValue) {
                target.put(key, ((FieldValue) value).applyTo(target.get(key)));
            } else if (value instanceof Map && !((Map<?, ?>) value).isEmpty()) {
                Object current = target.get(key);
                Map<String, Object> nested = current instanceof Map
                        ? (Map<String, Object>) current : new TreeMap<>();
                mergeInto(nested, (Map<String, Object>) value);
                target.put(key, nested);
            } else {
                target.put(key, Values.copy(value));
            }
        }
    }

    synchronized void remove(String path) {
        if (documents.remove(path) != null) notifyWatches();
    }

    synchronized ListenerRegistration watch(SnapshotWatch watch) {
        watches.add(watch);
        watch.check();
        return watch;
    }

    synchronized void unwatch(SnapshotWatch watch) {
        watches.remove(watch);
    }

    private void notifyWatches() {
        for (SnapshotWatch watch : new ArrayList<>(watches)) watch.check();
    }

    // ---- helpers ----

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A task that succeeds with the result on the main looper. */
    static <T> Task<T> completed(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setResult(result));
        return source.getTask();
    }

    /** Trims surrounding slashes and checks the segment count: odd for collections, even for documents. */
    static String checkPath(String path, boolean collection) {
        String kind = collection ? "collection" : "document";
        if (path == null) {
            throw new NullPointerException("Provided " + kind + " path must not be null.");
        }
        String trimmed = path.replaceAll("^/+|/+$", "");
        if (trimmed.contains("//")) {
            throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not contain // in them.");
        }
        int segments = trimmed.isEmpty() ? 0 : trimmed.split("/").length;
        if (segments % 2 != (collection ? 1 : 0) || segments == 0) {
            throw new IllegalArgumentException("Invalid " + kind + " reference. " + (collection
                    ? "Collection references must have an odd number of segments"
                    : "Document references must have an even number of segments")
                    + ", but " + trimmed + " has " + segments);
        }
        return trimmed;
    }
}
