/*
 * Stand-in for com.google.firebase:firebase-firestore (not served): Query, filters, order, cursors
 * and a limit over one collection of the in-memory store, evaluated as Firestore does: a document
 * must hold every orderBy field; ties and unordered results go by document id (in the direction
 * of the last orderBy); startAfter / endBefore a snapshot cut at that document's position.
 */
package com.google.firebase.firestore;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Evaluates equality and array-contains filters, orderBy, cursors and a limit over the direct
 * documents of one collection. The evaluation runs against the store as it stands each time run()
 * is called. Each builder method returns a new Query and copies only the list it extends.
 */
public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Object[]> filters;      // {field path, Boolean arrayContains, value}
    private final List<Object[]> orders;       // {field path, Direction}
    private final Long limit;
    private final DocumentSnapshot startAfter;
    private final DocumentSnapshot endBefore;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, new ArrayList<>(), new ArrayList<>(), null, null, null);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Object[]> filters,
                  List<Object[]> orders, Long limit, DocumentSnapshot startAfter,
                  DocumentSnapshot endBefore) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
        this.startAfter = startAfter;
        this.endBefore = endBefore;
    }

    @NonNull
    public Query whereEqualTo(@NonNull String field, Object value) {
        return filter(field, false, value);
    }

    @NonNull
    public Query whereArrayContains(@NonNull String field, @NonNull Object value) {
        return filter(field, true, value);
    }

    /**
     * This stub accepts any number of array-contains filters and any mix of filters and orderBy
     * fields. Firestore rejects more than one array-contains in a query and fails queries that
     * need a composite index it does not have.
     */
    private Query filter(String field, boolean arrayContains, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, arrayContains, CustomClassMapper.serialize(value)});
        return new Query(firestore, collectionPath, more, orders, limit, startAfter, endBefore);
    }

    @NonNull
    public Query orderBy(@NonNull String field, @NonNull Direction direction) {
        List<Object[]> more = new ArrayList<>(orders);
        more.add(new Object[]{field, direction});
        return new Query(firestore, collectionPath, filters, more, limit, startAfter, endBefore);
    }

    @NonNull
    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit
                    + ") is invalid. Limit must be positive.");
        }
        return new Query(firestore, collectionPath, filters, orders, limit, startAfter, endBefore);
    }

    @NonNull
    public Query startAfter(@NonNull DocumentSnapshot snapshot) {
        checkCursor(snapshot, "startAfter");
        return new Query(firestore, collectionPath, filters, orders, limit, snapshot, endBefore);
    }

    @NonNull
    public Query endBefore(@NonNull DocumentSnapshot snapshot) {
        checkCursor(snapshot, "endBefore");
        return new Query(firestore, collectionPath, filters, orders, limit, startAfter, snapshot);
    }

    private void checkCursor(DocumentSnapshot snapshot, String method) {
        if (!snapshot.exists()) {
            throw new IllegalArgumentException("Can't use a DocumentSnapshot that doesn't exist for "
                    + method + "().");
        }
        for (Object[] order : orders) {
            if (Values.get(snapshot.data(), (String) order[0]) == Values.MISSING) {
                throw new IllegalArgumentException("Invalid query. You are trying to start or end a "
                        + "query using a document for which the field '" + order[0]
                        + "' (used as the orderBy) does not exist.");
            }
        }
    }

    @NonNull
    public Task<QuerySnapshot> get() {
        return FirebaseFirestore.completed(
                new QuerySnapshot(Collections.<DocumentSnapshot>emptyList(), run()));
    }

    /** The listener hears the results now, then after every write that changes them. */
    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<QuerySnapshot> listener) {
        return firestore.watch(new SnapshotWatch(firestore) {
            private List<DocumentSnapshot> last;

            @Override
            void check() {
                List<DocumentSnapshot> now = run();
                if (last != null && sameResults(last, now)) return;
                QuerySnapshot snapshot = new QuerySnapshot(
                        last == null ? Collections.<DocumentSnapshot>emptyList() : last, now);
                last = now;
                // No error is ever delivered: the listener's error argument is always null in this
                // stub.
                deliver(() -> listener.onEvent(snapshot, null));
            }
        });
    }

    private static boolean sameResults(List<DocumentSnapshot> a, List<DocumentSnapshot> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).sameContent(b.get(i))) return false;
        }
        return true;
    }

    /** Evaluates the query against the store now. */
    List<DocumentSnapshot> run() {
        List<DocumentSnapshot> results = new ArrayList<>();
        for (DocumentSnapshot document : firestore.readCollection(collectionPath)) {
            if (matches(document)) results.add(document);
        }
        Collections.sort(results, this::compare);
        if (startAfter != null || endBefore != null) {
            Iterator<DocumentSnapshot> iterator = results.iterator();
            while (iterator.hasNext()) {
                DocumentSnapshot document = iterator.next();
                if ((startAfter != null && compare(document, startAfter) <= 0)
                        || (endBefore != null && compare(document, endBefore) >= 0)) {
                    iterator.remove();
                }
            }
        }
        if (limit != null && results.size() > limit) {
            results = new ArrayList<>(results.subList(0, limit.intValue()));
        }
        return results;
    }

    private boolean matches(DocumentSnapshot document) {
        for (Object[] filter : filters) {
            Object value = Values.get(document.data(), (String) filter[0]);
            if (value == Values.MISSING) return false;
            if ((Boolean) filter[1]) {
                if (!(value instanceof List)) return false;
                boolean found = false;
                for (Object element : (List<?>) value) {
                    if (Values.equal(element, filter[2])) found = true;
                }
                if (!found) return false;
            } else if (!Values.equal(value, filter[2])) {
                return false;
            }
        }
        for (Object[] order : orders) {
            if (Values.get(document.data(), (String) order[0]) == Values.MISSING) return false;
        }
        return true;
    }

    private int compare(DocumentSnapshot a, DocumentSnapshot b) {
        boolean descending = false;
        for (Object[] order : orders) {
            descending = order[1] == Direction.DESCENDING;
            int c = Values.compare(Values.get(a.data(), (String) order[0]),
                    Values.get(b.data(), (String) order[0]));
            if (c != 0) return descending ? -c : c;
        }
        int c = a.getId().compareTo(b.getId());
        return descending ? -c : c;
    }
}
