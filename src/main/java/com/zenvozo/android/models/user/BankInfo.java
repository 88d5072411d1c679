/*
 * Sets up a user's payouts and bank details using Stripe's Android SDK and Cloud Firestore. Card
 * and bank details are first turned into Stripe tokens on the device. Only the token ids are
 * written into documents under users/{id}/stripe or users/{id}/withdraws, and the result is read
 * back from those same documents. Each write method attaches a StripeErrorListener to the written
 * document only after the write succeeds, and passes its success or failure on to the caller's
 * onSucFail. Each read method does a single get. Instances are Firestore-mapped records of
 * account-holder details, which toMap flattens for addBankInfo.
 */
package com.zenvozo.android.models.user;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.firebase.firestore.SetOptions;
import com.zenvozo.android.R;
import com.zenvozo.android.util.QuickHash;
import com.zenvozo.android.util.onSucFail;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.BankAccount;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@IgnoreExtraProperties
public class BankInfo {
    /**
     * Log tag shared by the debug messages of the static methods.
     */
    private static String TAG = "Bank Info MiddleWare";
    /**
     * Date fields go into toMap as Date objects, which Firestore stores as timestamps.
     */
    private Date dob;
    private Date tosDate;
    /**
     * toMap writes each of these under a key equal to its field name. setBankAccountToUser also
     * merges a token id into the document under the key bankAccount.
     */
    private String firstName, lastName, address, city, state, postalCode,
            personalAddress, personalAddressCity, personalAddressPostalCode,
            personalIdNumber, phoneNumber, ssnL4, type, ip, verificationDocument, businessName,
            businessTaxId, bankAccount, country, currency;
    /**
     * Has accessors, but toMap does not write it, so addBankInfo never stores it.
     */
    private List<String> additionalOwners;
    /**
     * Written by toMap as numbers. Unlike most fields here, they have no getters or setters.
     */
    private Integer accountNumber, routingNumber;

    /**
     * Starts setting a new default card. Purchase.tokenizeCard turns the card into a token, and on
     * success the private overload below writes the token id and waits for the answer. A
     * tokenization failure goes straight to eventList, and nothing is written to Firestore.
     */
    public static void setAddDefaultInstantCard(Context context, String userId, Card card, onSucFail<Card, Exception> eventList) {
        Purchase.tokenizeCard(context, card, new onSucFail<Token, Exception>() {
            @Override
            public void Success(Token cardToken) {
                // Resolves to the private (String, Token, ...) overload because of the argument
                // types.
                setAddDefaultInstantCard(userId, cardToken, eventList);
            }

            @Override
            public void Failure(Exception error) {
                eventList.Failure(error);
            }
        });
    }

    /**
     * Wraps Stripe's callback API in the onSucFail shape used across this class, so callers only
     * see the Token or the Exception.
     */
    private static void tokenizeBankAccount(Context context, BankAccount bankAccount, final onSucFail<Token, Exception> eventList) {
        // The publishable key comes from the string resource pk_stripe, and a fresh Stripe client
        // is built on each call.
        String apiKey = context.getString(R.string.pk_stripe);
        Stripe stripe = new Stripe(context,apiKey);
        // The raw account details go to Stripe here, not to Firestore; only the id of the
        // resulting token is stored later.
        stripe.createBankAccountToken(
                bankAccount,
                new TokenCallback() {
                    public void onSuccess(Token token) {
                        eventList.Success(token);
                    }
                    public void onError(Exception error) {
                        eventList.Failure(error);
                    }
                }
        );
    }

    /**
     * Same two steps as setAddDefaultInstantCard. The account is tokenized on the device, then the
     * private overload writes the token and waits on the add_set_default_bank document. A failure
     * in either step ends up in eventList.
     */
    public static void setAddDefaultBank(Context context, String userId, BankAccount bank, onSucFail<BankAccountInfo, Exception> eventList) {
        tokenizeBankAccount(context, bank, new onSucFail<Token, Exception>() {
            @Override
            public void Success(Token bankToken) {
                setAddDefaultBank(userId, bankToken, eventList);
            }

            @Override
            public void Failure(Exception error) {
                eventList.Failure(error);
            }
        });
    }

    /**
     * Overwrites users/{id}/stripe/add_set_default_bank with just the bankToken field, which drops
     * any id or error an earlier request left there. It then listens on that same document for the
     * reply.
     */
    private static void setAddDefaultBank(String userID, Token bankToken, onSucFail<BankAccountInfo, Exception> eventList) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("users").document(userID)
                .collection("stripe").document("add_set_default_bank").set(new QuickHash("bankToken", bankToken.getId()))
                .addOnSuccessListener((o)-> {
                    // The listener must exist before addSnapshotListener is called, so its
                    // registration is handed to it afterwards through setReg.
                    StripeErrorListener listener = new StripeErrorListener(new onSucFail<DocumentSnapshot, Exception>() {
                        @Override
                        public void Success(DocumentSnapshot snapshot) {
                            // The reply document is mapped onto BankAccountInfo, whose snake_case
                            // property names must match the keys in the document.
                            eventList.Success(snapshot.toObject(BankAccountInfo.class));
                        }

                        @Override
                        public void Failure(Exception error) {
                            eventList.Failure(error);
                        }
                    });
                    // Attached only after set succeeds, so the first snapshot already includes the
                    // new request fields rather than the earlier contents of the document.
                    listener.setReg(db.collection("users").document(userID)
                            .collection("stripe").document("add_set_default_bank")
                            .addSnapshotListener(listener));
                })
                .addOnFailureListener(eventList::Failure);
    }

    /**
     * Reads the stored default-card document once, without waiting for a pending request to
     * finish. A missing document gives Success(null), and an error field gives Failure carrying
     * that text. Otherwise the document is mapped to Purchase.CardInfo, and an exception during
     * mapping becomes a Failure.
     */
    public static void getInstantDefaultCardInfo(String userID,  onSucFail<Card, Exception> eventList){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("users").document(userID)
                .collection("stripe").document("add_set_default_card")
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (!documentSnapshot.exists()){
                        eventList.Success(null);
                    }
                    else {
                        // An error field wins, even if the document also holds card data.
                        if (documentSnapshot.get("error") != null){
                            eventList.Failure(new Exception((String) documentSnapshot.get("error")));
                        }
                        else {
                            try {
                                // toObject can throw when a field's type does not match the target
                                // class. The try block turns that into a Failure instead of an
                                // exception thrown inside the listener.
                                eventList.Success(documentSnapshot.toObject(Purchase.CardInfo.class));
                            } catch (Exception e){
                                eventList.Failure(e);
                            }
                        }
                    }
                })
                .addOnFailureListener(eventList::Failure);

    }





    /**
     * Works like the bank overload above, but on add_set_default_card: the token is stored under
     * cardToken and the answer is mapped to Purchase.CardInfo. The set replaces the whole
     * document, so any earlier error or card result is cleared before listening starts.
     */
    private static void setAddDefaultInstantCard(String userID, Token cardToken, onSucFail<Card, Exception> eventList) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("users").document(userID)
                .collection("stripe").document("add_set_default_card").set(new QuickHash("cardToken", cardToken.getId()))
                .addOnSuccessListener((o)-> {
                    StripeErrorListener listener = new StripeErrorListener(new onSucFail<DocumentSnapshot, Exception>() {
                        @Override
                        public void Success(DocumentSnapshot snapshot) {
                            eventList.Success(snapshot.toObject(Purchase.CardInfo.class));
                        }

                        @Override
                        public void Failure(Exception error) {
                            eventList.Failure(error);
                        }
                    });
                    listener.setReg(db.collection("users").document(userID)
                            .collection("stripe").document("add_set_default_card")
                            .addSnapshotListener(listener));
                })
                .addOnFailureListener(e -> {
                    // Only a failed write is logged here; failures from the listener go to
                    // eventList without a log line.
                    Log.d(TAG, "Unable to update card info");
                    eventList.Failure(e);

                });

    }

    /**
     * Reads the verification map held in the stripe/bankInfo document and wraps it in a
     * StripeVerfication. Any parsing problem is logged to Crashlytics and logcat and replaced by
     * one fixed message, so the caller never sees the underlying exception.
     */
    public static void getAccountVerification(String userId,  onSucFail<StripeVerfication, Exception> eventList) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("users").document(userId).collection("stripe")
                .document("bankInfo")
                .get()
                .addOnSuccessListener((document) -> {
                    try {
                        // If the field is absent, this is null and the StripeVerfication
                        // constructor throws NullPointerException on stripe.get, which the catch
                        // below handles. A value that is not a map fails right here with
                        // ClassCastException instead.
                        Map stripeVerification = (Map) document.get("verification");
                        eventList.Success(new StripeVerfication(stripeVerification));
                    }catch (Exception e){
                        Crashlytics.log(e.getMessage());
                        Log.d(TAG,"Unable to parse the things returned by stripe", e);
                        eventList.Failure(new Exception("Contact Acme to get more info or try again later"));
                    }

                })
                .addOnFailureListener(e -> {
                    Log.d(TAG, "Unable to update account status");
                    eventList.Failure(e);
                });
    }

    /**
     * Integer division by 10 truncates toward zero: 25 becomes 2 and 9 becomes 0. A null argument
     * throws NullPointerException on unboxing.
     */
    public static Integer getBalanceConvertion(Integer balance) {
        return balance/10;
    }

    /**
     * Stores the full record, then answers with the id field that later appears in the same
     * document. set is called without merge, so it removes every field not in toMap from bankInfo,
     * including any earlier id, error or verification data.
     */
    public static void addBankInfo(String userID, BankInfo bankInfo, onSucFail<String, Exception> eventList) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("users").document(userID).collection("stripe")
                .document("bankInfo").set(bankInfo.toMap())
                .addOnSuccessListener((o) -> {
                    StripeErrorListener listener = new StripeErrorListener(new onSucFail<DocumentSnapshot, Exception>() {
                        @Override
                        public void Success(DocumentSnapshot snapshot) {
                            // This id is a field inside the document, not the document's own path
                            // id.
                            String verificationId =(String) snapshot.get("id");
                            eventList.Success(verificationId);
                        }

                        @Override
                        public void Failure(Exception error) {
                            eventList.Failure(error);
                        }
                    });
                    listener.setReg(db.collection("users").document(userID).collection("stripe")
                            .document("bankInfo").addSnapshotListener(listener));
                })
                .addOnFailureListener(e -> {
                    Log.d(TAG, "Unable to update bank info");
                    eventList.Failure(e);
                });
    }

    public static void withdrawToDefault(String userId, Integer amount, PayoutType payoutType, onSucFail<String, Exception> eventList) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // document() with no argument creates the reference with a fresh random id on the device,
        // so the id is known before anything is written.
        DocumentReference withdrawRef = db.collection("users").document(userId).collection("withdraws").document();
        // payoutType.toString() gives the lowercase names defined in PayoutType; for example
        // INSTANT is stored as instant. A null payoutType throws before the write starts.
        withdrawRef.set(new QuickHash("amount", amount, "method", payoutType.toString()))
                .addOnSuccessListener((o) -> {
                    StripeErrorListener listener = new StripeErrorListener(new onSucFail<DocumentSnapshot, Exception>() {
                        @Override
                        public void Success(DocumentSnapshot snapshot) {
                            eventList.Success((String) snapshot.get("id"));
                        }

                        @Override
                        public void Failure(Exception error) {
                            eventList.Failure(error);
                        }
                    });
                    // Builds a reference to the same document again from its id; it points at the
                    // same path as withdrawRef.
                    String id = withdrawRef.getId();
                    listener.setReg(db.collection("users").document(userId).collection("withdraws").document(id)
                            .addSnapshotListener(listener));
                })
                .addOnFailureListener(eventList::Failure);
    }

    /**
     * Like withdrawToDefault, but the request also names the bank account or card to pay out to,
     * under the key destination.
     */
    public static void withdraw(String userId, Integer amount, PayoutType payoutType, String bankOrCardId, onSucFail<String, Exception> eventList) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference withdrawRef = db.collection("users").document(userId).collection("withdraws").document();
        withdrawRef.set(new QuickHash("amount", amount, "method", payoutType.toString(), "destination", bankOrCardId))
                .addOnSuccessListener((o) -> {
                    StripeErrorListener listener = new StripeErrorListener(new onSucFail<DocumentSnapshot, Exception>() {
                        @Override
                        public void Success(DocumentSnapshot snapshot) {
                            eventList.Success((String) snapshot.get("id"));
                        }

                        @Override
                        public void Failure(Exception error) {
                            eventList.Failure(error);
                        }
                    });
                    String id = withdrawRef.getId();
                    listener.setReg(db.collection("users").document(userId).collection("withdraws").document(id)
                            .addSnapshotListener(listener));
                })
                .addOnFailureListener(eventList::Failure);
    }

    /**
     * Writes only the amount, with no method or destination field.
     */
    public static void withdrawToDefaultBank(String userId, Integer amount, onSucFail<String, Exception> eventList) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference withdrawRef = db.collection("users").document(userId).collection("withdraws").document();
        withdrawRef.set(new QuickHash("amount", amount))
                .addOnSuccessListener((o) -> {
                    StripeErrorListener listener = new StripeErrorListener(new onSucFail<DocumentSnapshot, Exception>() {
                        @Override
                        public void Success(DocumentSnapshot snapshot) {
                            eventList.Success((String) snapshot.get("id"));
                        }

                        @Override
                        public void Failure(Exception error) {
                            eventList.Failure(error);
                        }
                    });
                    String id = withdrawRef.getId();
                    listener.setReg(db.collection("users").document(userId).collection("withdraws").document(id)
                            .addSnapshotListener(listener));
                })
                .addOnFailureListener(eventList::Failure);
    }


    /**
     * Answers from the add_set_default_bank document alone. A missing document gives false, and an
     * id field gives true even if an error field is also present. An error without an id gives
     * Failure with that text. A document with neither field gives false, as right after the
     * private setAddDefaultBank has stored only a bankToken.
     */
    public static void doesUserHaveBankAccount(String userId, onSucFail<Boolean, Exception> eventList) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("users").document(userId).collection("stripe").document("add_set_default_bank")
                .get()
                .addOnSuccessListener(document -> {
                    if (document.exists()){
                        // if id exists, then there is a bank account
                        if (document.get("id") != null){
                            eventList.Success(true);
                        }
                        else {
                            if (document.get("error") != null){
                                eventList.Failure(new Exception((String) document.get("error")));
                            }
                            else {
                                eventList.Success(false);
                            }

                        }

                    }
                    else {
                        eventList.Success(false);
                    }
                })
                .addOnFailureListener(eventList::Failure);
    }

    /**
     * Tokenizes, merges the token id into bankInfo as "bankAccount", clearing the answer to any
     * earlier request there, then waits on bankInfo until the server writes an id or an error.
     */
    public static void setBankAccountToUser(Context context, String userId, BankAccount bankAccount, onSucFail<BankAccount, Exception> eventList) {
        // Unlike setAddDefaultBank, this merges into bankInfo, so the personal details stored by
        // addBankInfo stay in place.
        tokenizeBankAccount(context, bankAccount, new onSucFail<Token, Exception>() {
            @Override
            public void Success(Token bankToken) {
                FirebaseFirestore db = FirebaseFirestore.getInstance();
                db.collection("users").document(userId).collection("stripe")
                        .document("bankInfo").set(new QuickHash("bankAccount", bankToken.getId(), "id", null, "error", null), SetOptions.merge())
                        .addOnSuccessListener((o) -> {
                            StripeErrorListener listener = new StripeErrorListener(new onSucFail<DocumentSnapshot, Exception>() {
                                @Override
                                public void Success(DocumentSnapshot answer) {
                                    // The answer snapshot is ignored. The caller gets the
                                    // BankAccount carried by the Stripe token, not data written
                                    // back to the document.
                                    eventList.Success(bankToken.getBankAccount());
                                }

                                @Override
                                public void Failure(Exception error) {
                                    eventList.Failure(error);
                                }
                            });
                            // Attached after the merge succeeds, so the first snapshot already has
                            // id and error set to null.
                            listener.setReg(db.collection("users").document(userId).collection("stripe")
                                    .document("bankInfo").addSnapshotListener(listener));
                        }).addOnFailureListener(eventList::Failure);
            }

            @Override
            public void Failure(Exception error) {
                eventList.Failure(error);
            }
        });

    }

    /**
     * Reads bankInfo once and maps it to this class. If the document does not exist, toObject
     * returns null and the caller receives Success(null).
     */
    public static void getUserStripeInfo(String userID, onSucFail<BankInfo, Exception> eventList) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("users").document(userID).collection("stripe").document("bankInfo")
                .get()
                .addOnSuccessListener((document) -> eventList.Success(document.toObject(BankInfo.class)))
                .addOnFailureListener(eventList::Failure);
    }



    /**
     * Returns null both when the default-bank document is missing and when it has no id yet. So an
     * error field on its own also gives null here, not Failure as in doesUserHaveBankAccount.
     */
    public static void getUserBankInfo(String userID, onSucFail<BankAccountInfo, Exception> eventList) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("users").document(userID).collection("stripe").document("add_set_default_bank")
                .get()
                .addOnSuccessListener((document) -> {
                    if (!document.exists()){
                        eventList.Success(null);
                    }
                    else {
                        try {
                            if (document.get("id") == null) {
                                eventList.Success(null);
                                return;
                            }
                            // Reached only when id is present; a type mismatch in toObject is
                            // caught below and reported as a Failure.
                            eventList.Success(document.toObject(BankAccountInfo.class));
                        }catch (Exception e){
                            eventList.Failure(e);
                        }
                    }
                })
                .addOnFailureListener(eventList::Failure);

    }


    /**
     * Reads the balance field from credits/{userId}, a top-level collection rather than one under
     * users. If there is no document, the balance is 0.
     */
    public static void getCreditAvailableBalance(String userID, onSucFail<Integer, Exception> eventList){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("credits").document(userID)
                .get()
                .addOnSuccessListener(document -> {
                    if (document.exists()){
                        // Firestore returns whole numbers as Long, so the value is narrowed with
                        // (int)(long); the Integer branch covers a value already boxed as Integer.
                        // A Long above Integer.MAX_VALUE wraps on the cast, so 2147483648 becomes
                        // -2147483648.
                        Integer balance = (document.get("balance") instanceof Integer)?(Integer)document.get("balance"):(int) (long) document.get("balance");
                        eventList.Success(balance);
                    }
                    else {
                        eventList.Success(0);
                    }
                })
                .addOnFailureListener((e) -> {
                    Log.d(TAG, "Unable to get bank info");
                    eventList.Failure(e);
                });

    }
    /**
     * Builds the map that addBankInfo writes. Keys match the field names, null fields are written
     * as explicit null values, and additionalOwners is not included.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("bankAccount", bankAccount);
        result.put("city", city);
        result.put("address", address);
        result.put("postalCode", postalCode);
        result.put("state",state);
        result.put("firstName", firstName);
        result.put("lastName", lastName);
        result.put("personalAddressCity", personalAddressCity);
        result.put("personalAddress", personalAddress);
        result.put("personalAddressPostalCode", personalAddressPostalCode);
        result.put("personalIdNumber", personalIdNumber);
        result.put("phoneNumber", phoneNumber);
        result.put("ssnL4", ssnL4);
        result.put("type", type);
        result.put("ip", ip);
        result.put("verificationDocument", verificationDocument);
        result.put("businessName", businessName);
        result.put("businessTaxId", businessTaxId);
        result.put("country", country);
        result.put("currency", currency);
        // Date values pass through unchanged and are stored as Firestore timestamps.
        result.put("dob", dob);
        result.put("tosDate", tosDate);
        result.put("routingNumber", routingNumber);
        result.put("accountNumber", accountNumber);

        return result;
    }

    /**
     * The getters and setters from here on are the properties Firestore's mapper uses when it
     * converts a document into this class.
     */
    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPersonalAddressCity() {
        return personalAddressCity;
    }

    public void setPersonalAddressCity(String personalAddressCity) {
        this.personalAddressCity = personalAddressCity;
    }

    public String getPersonalAddress() {
        return personalAddress;
    }

    public void setPersonalAddress(String personalAddress) {
        this.personalAddress = personalAddress;
    }

    public String getPersonalAddressPostalCode() {
        return personalAddressPostalCode;
    }

    public void setPersonalAddressPostalCode(String personalAddressPostalCode) {
        this.personalAddressPostalCode = personalAddressPostalCode;
    }

    public String getPersonalIdNumber() {
        return personalIdNumber;
    }

    public void setPersonalIdNumber(String personalIdNumber) {
        this.personalIdNumber = personalIdNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getSsnL4() {
        return ssnL4;
    }

    public void setSsnL4(String ssnL4) {
        this.ssnL4 = ssnL4;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getVerificationDocument() {
        return verificationDocument;
    }

    public void setVerificationDocument(String verificationDocument) {
        this.verificationDocument = verificationDocument;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getBusinessTaxId() {
        return businessTaxId;
    }

    public void setBusinessTaxId(String businessTaxId) {
        this.businessTaxId = businessTaxId;
    }

    /**
     * Filled from a document through its accessors but left out of toMap, so this class reads it
     * and never writes it.
     */
    public List<String> getAdditionalOwners() {
        return additionalOwners;
    }

    public void setAdditionalOwners(List<String> additionalOwners) {
        this.additionalOwners = additionalOwners;
    }

    public Date getDob() {
        return dob;
    }

    public void setDob(Date dob) {
        this.dob = dob;
    }

    public Date getTosDate() {
        return tosDate;
    }

    public void setTosDate(Date tosDate) {
        this.tosDate = tosDate;
    }

    /**
     * A private setter with no matching getter; the field still reaches Firestore through toMap.
     */
    private void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    /**
     * Read-only view of the verification map from bankInfo, built in getAccountVerification.
     */
    public static class StripeVerfication {
        String disabledReason, dueBy;
        List<String> namesOfFeildsNeeded;
        /**
         * Reads the map by snake_case keys, and an absent key leaves its field null. A null map
         * throws NullPointerException, which getAccountVerification catches.
         */
        public StripeVerfication(Map<String, Object> stripe){
            disabledReason = (String) stripe.get("disabled_reason");
            dueBy = (String) stripe.get("due_by");
            // Unchecked cast: the element types are not checked here, so an element that is not a
            // string fails only where it is read as a String.
            namesOfFeildsNeeded = (List) stripe.get("fields_needed");
        }
        public String getDisabledReason() {
            return disabledReason;
        }

        public void setDisabledReason(String disabledReason) {
            this.disabledReason = disabledReason;
        }

        public String getDueBy() {
            return dueBy;
        }

        public void setDueBy(String dueBy) {
            this.dueBy = dueBy;
        }

        public List<String> getNamesOfFeildsNeeded() {
            return namesOfFeildsNeeded;
        }

        public void setNamesOfFeildsNeeded(List<String> namesOfFeildsNeeded) {
            this.namesOfFeildsNeeded = namesOfFeildsNeeded;
        }
    }

    /**
     * Target class of toObject for the add_set_default_bank reply. Its getters use the document's
     * snake_case keys directly; for example getAccount_holder_name maps to the key
     * account_holder_name. Renaming a getter therefore changes which field is read.
     */
    public static class BankAccountInfo {
        private String account,
                account_holder_name,
                account_holder_type,
                bank_name,
                country,
                currency;
        /**
         * Boxed, so a missing key stays null instead of defaulting to false.
         */
        private Boolean default_for_currency;
        /**
         * getUserBankInfo and doesUserHaveBankAccount check that an id field is present before
         * treating an account as set.
         */
        private String fingerprint, id, last4, routing_number;

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getAccount_holder_name() {
            return account_holder_name;
        }

        public void setAccount_holder_name(String account_holder_name) {
            this.account_holder_name = account_holder_name;
        }

        public String getAccount_holder_type() {
            return account_holder_type;
        }

        public void setAccount_holder_type(String account_holder_type) {
            this.account_holder_type = account_holder_type;
        }

        public String getBank_name() {
            return bank_name;
        }

        public void setBank_name(String bank_name) {
            this.bank_name = bank_name;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public Boolean getDefault_for_currency() {
            return default_for_currency;
        }

        public void setDefault_for_currency(Boolean default_for_currency) {
            this.default_for_currency = default_for_currency;
        }

        public String getFingerprint() {
            return fingerprint;
        }

        public void setFingerprint(String fingerprint) {
            this.fingerprint = fingerprint;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getLast4() {
            return last4;
        }

        public void setLast4(String last4) {
            this.last4 = last4;
        }

        public String getRouting_number() {
            return routing_number;
        }

        public void setRouting_number(String routing_number) {
            this.routing_number = routing_number;
        }
    }

    /**
     * Each constant overrides toString, and the withdraw methods store that lowercase text under
     * the key method. Renaming a constant does not change the stored value.
     */
    public enum PayoutType {
        STANDARD{
            @Override
            public String toString() {
                return "standard";
            }
        }, INSTANT{
            @Override
            public String toString() {
                return "instant";
            }
        }}
}
