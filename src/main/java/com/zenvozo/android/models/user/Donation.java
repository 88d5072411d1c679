/*
 * Writes donation requests as new documents under users/{fromUserId}/donations and waits on each
 * one with a nested listener until the document gains an error or id field, then reports through
 * the caller's onSucFail. Card donations first get a Stripe token via Purchase.tokenizeCard and
 * store its id as the source; the other overload stores no source and takes the type from a
 * string. Separate read-only queries against the top-level donations collection give a post's
 * newest donation amount or time, and whether a user donated to it.
 */
package com.zenvozo.android.models.user;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.zenvozo.android.util.onSucFail;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Handle user actions.
 */
@IgnoreExtraProperties
public class Donation {

    // Allowed donations
    public static final String BALANCE = "BALANCE";
    public static final String CUSTOMER = "CUSTOMER";

    /**
     * Marks String arguments meant to hold one of the constant names above; donateToPost passes
     * the value to SourceType.valueOf, so only names of SourceType constants, such as BALANCE or
     * CUSTOMER, get through without an IllegalArgumentException.
     */
    public @interface DonationSource {}

    private String postId;

    private String source;

    private String id;

    private Integer amount;

    private SourceType type;

    private Donation() {}

    private Donation(String postId, String source, Integer amount, SourceType type) {
        this.postId = postId;
        this.source = source;
        this.id = id;
        this.amount = amount;
        this.type = type;
    }

    /**
     * Card path: the card is tokenized first, and only once a token arrives is a donation document
     * written, with the token id as its source and type TOKEN. A tokenizing failure goes straight
     * to eventList and nothing is written.
     */
    public static void donateToPost(Context context, Card card,
                                    @NonNull String postId, @NonNull String fromUserId,
                                    @NonNull Integer amount, onSucFail<String, Exception> eventList) {

        Purchase.tokenizeCard(context, card, new onSucFail<Token, Exception>() {
            @Override
            public void Failure(Exception exception) {
                eventList.Failure(exception);
            }

            @Override
            public void Success(Token token) {
                // write the donation to the user's donations sub collection
                // and wait for its result
                DocumentReference reference = FirebaseFirestore.getInstance().collection("users")
                        .document(fromUserId).collection("donations").document();
                // The listener is registered on the new document before the write, and its
                // registration is stored with setReg so that onEvent can remove it once the
                // document gains an error or id field.
                StripeErrorListener listener = new StripeErrorListener(eventList);
                listener.setReg(reference.addSnapshotListener(listener));
                reference.getId();

                // Only a failed write is reported here. Success comes from the listener when the
                // document later gains an id field, not when set completes.
                reference.set(new Donation(postId, token.getId(), amount, SourceType.TOKEN).toMap())
                        .addOnFailureListener(eventList::Failure);
            }
        });
    }

    /**
     * This gets the latest donation on post if any
     * @param postId Id of the post to query
     * @param callback The last donation or exception
     */
    public static void getPostLatestDonation(@NonNull String postId, onSucFail<Integer, Exception> callback) {

        // Reads the top-level donations collection, newest createdAt first, and reports the amount
        // of the single newest match, or 0 when the post has none.
        FirebaseFirestore.getInstance().collection("donations")
                .whereEqualTo("postId", postId)
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(1).get()
                .addOnSuccessListener(snapshots -> {
                    if (!snapshots.isEmpty()){
                        callback.Success(snapshots.getDocuments().get(0)
                                .getLong("amount").intValue());
                    }else {
                        callback.Success(0);
                    }
                })
                .addOnFailureListener(callback::Failure);
    }

    /**
     * This checks whether a given user has donated to a post
     * @param postId The id of the post
     * @param userId The id of the user
     * @param callback Result of boolean check
     */
    public static void hasUserDonatedToPost(@NonNull String postId,
                                            @NonNull String userId,
                                            onSucFail<Boolean, Exception> callback) {

        // Existence check: limit(1) keeps the read to at most one document, and an empty result
        // means false.
        FirebaseFirestore.getInstance().collection("donations")
                .whereEqualTo("postId", postId)
                .whereEqualTo("userId", userId)
                .limit(1).get()
                .addOnFailureListener(callback::Failure)
                .addOnSuccessListener(snapshots -> {
                    if (snapshots.isEmpty()) callback.Success(false);
                    else callback.Success(true);
                });
    }

    public static void getPostLatestDonationTime(@NonNull String postId,
                                                 onSucFail<Timestamp, Exception> callback) {

        FirebaseFirestore.getInstance().collection("donations")
                .whereEqualTo("postId", postId)
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(1).get()
                .addOnSuccessListener(snapshots -> {
                    if (!snapshots.isEmpty()){
                        callback.Success(
                                (Timestamp) snapshots.getDocuments().get(0).get("createdAt")
                        );
                    }else {
                        // With no matching donation the result is reported as Failure with a null
                        // exception, so callers must treat a null exception as meaning there is no
                        // donation yet.
                        callback.Failure(null);
                    }
                })
                .addOnFailureListener(callback::Failure);
    }

    /**
     * Same flow as the card version but without tokenizing: source is left null and the type comes
     * from sourceType.
     */
    public static void donateToPost(@NonNull String postId,
                                    @NonNull String fromUserId,
                                    @NonNull Integer amount,
                                    @NonNull @DonationSource String sourceType,
                                    onSucFail<String, Exception> callback) {
        // write the donation to the user's donations sub collection
        // and wait for its result
        DocumentReference reference = FirebaseFirestore.getInstance().collection("users")
                .document(fromUserId).collection("donations").document();
        StripeErrorListener listener = new StripeErrorListener(callback);
        listener.setReg(reference.addSnapshotListener(listener));
        reference.getId();

        reference.set(new Donation(postId, null, amount, SourceType.valueOf(sourceType)).toMap())
                .addOnFailureListener(callback::Failure);
    }
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("postId", postId);
        result.put("source", source);
        result.put("amount", amount);
        result.put("type", type.name());
        return result;
    }

    /**
     * Private copy of the listener that reports a fixed message string on success instead of the
     * snapshot. Inside this class it is the one used, shadowing the package-level
     * StripeErrorListener.
     */
    private static class StripeErrorListener
            implements EventListener<DocumentSnapshot> {

        private ListenerRegistration reg;
        private final onSucFail<String, Exception> eventList;

        public StripeErrorListener(onSucFail<String, Exception> eventList) {
            this.eventList = eventList;
        }

        @Override
        public void onEvent(@Nullable DocumentSnapshot snapshot,
                            @Nullable FirebaseFirestoreException e) {

            // A listen error ends listening: the registration is removed before Failure, so no
            // further events arrive.
            if (e != null) {
                getReg().remove();
                eventList.Failure(e);
                return;
            }

            // Snapshots that do not exist yet or have neither field are ignored, and listening
            // continues. error is checked before id, so a document carrying both is reported as a
            // failure.
            if (snapshot != null && snapshot.exists()) {
                if (snapshot.get("error") != null) {
                    getReg().remove();
                    eventList.Failure(new Exception((String) snapshot.get("error")));
                    return;
                }
                if (snapshot.get("id") != null) {
                    getReg().remove();
                    eventList.Success("Successful Attempt of donation");
                }
            }
        }

        public void setReg(ListenerRegistration reg) {
            this.reg = reg;
        }

        public ListenerRegistration getReg() {
            return reg;
        }
    }
}
