/*
 * Talks to Stripe and Firestore for payments. tokenizeCard turns a Card into a Stripe token,
 * addCredits writes a credit request document under the current user, and setCardToUser stores a
 * card token in the user's stripe/card document. Each write is followed by a StripeErrorListener
 * on the written document, which reports once the document gains an error or an id field.
 * doesUserHaveCard and getUserCardInfo read that same card document once and treat an id field as
 * a stored card. Donation also calls tokenizeCard for card donations.
 */
package com.zenvozo.android.models.user;

import android.content.Context;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.zenvozo.android.R;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.util.QuickHash;
import com.zenvozo.android.util.onSucFail;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.List;

/**
 * Handles credit purchases and the user's stored card via Stripe.
 */
@IgnoreExtraProperties
public class Purchase {

    private Purchase() {}

    /**
     * Builds a Stripe client from the publishable key in the string resources and forwards the
     * token or error to eventList unchanged; it writes nothing to Firestore.
     */
    protected static void tokenizeCard(Context context, Card card,
                                       onSucFail<Token, Exception> eventList) {
        new Stripe(context,
                context.getString(R.string.pk_stripe))
                .createToken(card, new TokenCallback() {
                    @Override
                    public void onError(Exception e) {
                        eventList.Failure(e);
                    }

                    @Override
                    public void onSuccess(Token token) {
                        eventList.Success(token);
                    }
                });
    }

    /**
     * This allows adding credits with an existent
     * payment method that should be stored with stripe
     * @param amount Amount to be added
     */
    public static void addCredits(Integer amount, onSucFail<Object, Exception> callback) {
        // Charges an already stored payment method: the request carries only amount and the
        // CUSTOMER type, with no source.
        addCreditsType(callback, new QuickHash(
                "amount", amount,
                "type", SourceType.CUSTOMER.name()));
    }

    /**
     * Charges a given source: the request carries amount, the TOKEN type and sourceId as source.
     */
    public static void addCredits(Integer amount, String sourceId, onSucFail<Object, Exception> callback) {
        addCreditsType(callback, new QuickHash("amount", amount,
                "type", SourceType.TOKEN.name(), "source", sourceId));
    }

    /**
     * Requires home_activity.cUser to be set, since the credit request is written for that current
     * user and no id can be passed in.
     */
    private static void addCreditsType(onSucFail<Object, Exception> eventList, QuickHash quickHash) {
        // get id of user from cUser
        String cUserId = home_activity.cUser.getId();

        // write to user sub document to add credits
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        StripeErrorListener listener = new StripeErrorListener(new onSucFail<DocumentSnapshot, Exception>() {
            @Override
            public void Failure(Exception exception) {
                eventList.Failure(exception);
            }

            @Override
            public void Success(DocumentSnapshot snapshot) {
                // Success hands back the document's whole field map, as a plain Object, once it
                // has an id.
                eventList.Success(snapshot.getData());
            }
        });
        DocumentReference reference = db.collection("users")
                .document(cUserId).collection("purchase_credits").document();
        // The listener is attached only after the write succeeds, so it starts on a document that
        // already exists. A failed write reports Failure, and no listener is added.
        reference.set(quickHash).addOnSuccessListener(s -> {
            listener.setReg(reference.addSnapshotListener(listener));
        }).addOnFailureListener(eventList::Failure);
    }

    public static void setCardToUser(Context context, String userId,
                                     Card card,
                                     onSucFail<Card, Exception> eventList) {
        tokenizeCard(context, card, new onSucFail<Token, Exception>() {
            @Override
            public void Failure(Exception exception) {
                eventList.Failure(exception);
            }

            @Override
            public void Success(Token token) {
                // store the card token in the user's stripe sub document
                FirebaseFirestore db = FirebaseFirestore.getInstance();
                StripeErrorListener listener = new StripeErrorListener(new onSucFail<DocumentSnapshot, Exception>() {
                    @Override
                    public void Failure(Exception exception) {
                        eventList.Failure(exception);
                    }

                    @Override
                    public void Success(DocumentSnapshot snapshot) {
                        // The finished card document is mapped onto CardInfo, which extends Card,
                        // so it fits the Card callback type.
                        eventList.Success(snapshot.toObject(CardInfo.class));
                    }
                });
                // set replaces the whole card document with just the new token, dropping any
                // earlier id or error field, so the listener added afterwards reports only the
                // outcome for this token.
                db.collection("users").document(userId)
                        .collection("stripe").document("card")
                        .set(new QuickHash("token", token.getId()))
                        .addOnSuccessListener(s -> {
                    DocumentReference ref = db.collection("users").document(userId)
                            .collection("stripe").document("card");
                    listener.setReg(ref.addSnapshotListener(listener));
                }).addOnFailureListener(eventList::Failure);
            }
        });
    }

    public static void doesUserHaveCard(String userId,onSucFail<Boolean, Exception> callback) {
        FirebaseFirestore.getInstance()
                .collection("users").document(userId)
                .collection("stripe").document("card").get()
                .addOnSuccessListener(snapshot -> {
                    if (snapshot.exists()) {
                        // Here id is checked before error, so a document with both counts as
                        // having a card. A document with neither field, or no document at all,
                        // reports false.
                        if (snapshot.get("id") != null) callback.Success(true);
                        else if (snapshot.get("error") != null)
                            callback.Failure(new Exception((String) snapshot.get("error")));
                        else callback.Success(false);
                    }
                    else callback.Success(false);
                }).addOnFailureListener(callback::Failure);
    }

    public static void getUserCardInfo(String userId, onSucFail<Card, Exception> callback) {
        FirebaseFirestore.getInstance()
                .collection("users").document(userId)
                .collection("stripe").document("card").get()
                .addOnSuccessListener(snapshot -> {
                    // A missing document, or one without an id, reports null rather than a
                    // failure. A mapping exception from toObject is caught and reported as
                    // Failure.
                    if (snapshot.exists())
                        try {
                            // check for stripe card id
                            if (snapshot.get("id") == null) {
                                // no card stored yet
                                callback.Success(null);
                                return;
                            }
                            callback.Success(snapshot.toObject(CardInfo.class));
                        }catch (Exception e) {
                            callback.Failure(e);
                        }
                    else callback.Success(null);
                }).addOnFailureListener(callback::Failure);
    }

    /**
     * Card subclass that Firestore can build through toObject: the no-argument constructor passes
     * nulls for Card's four constructor arguments, and the extra available_payout_methods list is
     * mapped by its getter and setter.
     */
    public static class CardInfo extends Card{

        public CardInfo() {
            super(null, null, null,
                    null);
        }

        List<String> available_payout_methods;

        public List<String> getAvailable_payout_methods() {
            return available_payout_methods;
        }

        public void setAvailable_payout_methods(List<String> available_payout_methods) {
            this.available_payout_methods = available_payout_methods;
        }
    }
}
