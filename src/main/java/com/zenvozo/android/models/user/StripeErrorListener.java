/*
 * Purchase uses this listener to wait on its credit and card documents. Unlike the copy nested in
 * Donation, it passes the finished snapshot itself to Success, so callers can read its fields,
 * such as the card data.
 */
package com.zenvozo.android.models.user;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.zenvozo.android.util.onSucFail;

import javax.annotation.Nullable;

/**
 * Listens to a document until it reports an error or an id,
 * then removes itself and reports the result.
 */
class StripeErrorListener
        implements EventListener<DocumentSnapshot> {

    /**
     * Must be set through setReg before an error or id event arrives, because onEvent calls
     * remove() on it.
     */
    private ListenerRegistration reg;
    private final onSucFail<DocumentSnapshot, Exception> eventList;

    public StripeErrorListener(onSucFail<DocumentSnapshot, Exception> eventList) {
        this.eventList = eventList;
    }

    @Override
    public void onEvent(@Nullable DocumentSnapshot snapshot,
                        @Nullable FirebaseFirestoreException e) {

        if (e != null) {
            getReg().remove();
            eventList.Failure(e);
            return;
        }

        // Absent documents, or ones with neither field, are skipped and listening goes on; error
        // wins over id.
        if (snapshot != null && snapshot.exists()) {
            if (snapshot.get("error") != null) {
                getReg().remove();
                eventList.Failure(new Exception((String) snapshot.get("error")));
                return;
            }
            if (snapshot.get("id") != null) {
                getReg().remove();
                eventList.Success(snapshot);
            }
        }
    }

    public ListenerRegistration getReg() {
        return reg;
    }

    public void setReg(ListenerRegistration reg) {
        this.reg = reg;
    }
}
