/*
 * Stand-in for com.google.firebase:firebase-firestore (not served): SnapshotWatch, one registered
 * snapshot listener. The store calls check() after every write; the watch compares what it
 * watches with what it last reported and, if that changed, hands the listener a new snapshot on
 * the main looper. remove() stops it, including events already posted.
 */
package com.google.firebase.firestore;

abstract class SnapshotWatch implements ListenerRegistration {

    private final FirebaseFirestore firestore;
    private volatile boolean active = true;

    SnapshotWatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    /** Looks at the store and calls deliver() when the watched document or query changed. */
    abstract void check();

    void deliver(Runnable event) {
        FirebaseFirestore.post(() -> {
            if (active) event.run();
        });
    }

    void stop() {
        active = false;
    }

    @Override
    public void remove() {
        stop();
        firestore.unwatch(this);
    }
}
