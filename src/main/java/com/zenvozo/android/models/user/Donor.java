/*
 * Maps documents of the top-level donors collection, each linking a user to a donor's user id. It
 * reads one user's donors a page at a time, newest createdAt first.
 */
package com.zenvozo.android.models.user;

import android.support.annotation.Nullable;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.firebase.firestore.Query;
import com.zenvozo.android.util.onSucFail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@IgnoreExtraProperties
public class Donor {

    // who is being donated
    private String userId;

    // donor user Id
    private String donorUserId;

    private DocumentSnapshot documentSnapshot;

    public static void getUsersDonors(String userId,
                                      @Nullable DocumentSnapshot lastVisible,
                                      @Nullable Integer limit,
                                      onSucFail<List<Donor>, Exception> callback) {
        Query query = FirebaseFirestore.getInstance()
                .collection("donors")
                .whereEqualTo("userId", userId)
                .orderBy("createdAt", Query.Direction.DESCENDING);

        // Paging: passing the last snapshot of the previous page resumes strictly after it, and a
        // null lastVisible starts from the newest donor.
        if (lastVisible != null) query = query.startAfter(lastVisible);
        // A null limit leaves the query unbounded, so every matching donor is read.
        if (limit != null) query = query.limit(limit);

        query.get()
                .addOnSuccessListener(snapshots -> {
                    // toObjects maps each document onto a Donor through its setters, and an empty
                    // result yields an empty list.
                    callback.Success(snapshots.toObjects(Donor.class));
                })
                .addOnFailureListener(callback::Failure);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDonorUserId() {
        return donorUserId;
    }

    public void setDonorUserId(String donorUserId) {
        this.donorUserId = donorUserId;
    }

    public DocumentSnapshot getDocumentSnapshot() {
        return documentSnapshot;
    }

    public void setDocumentSnapshot(DocumentSnapshot documentSnapshot) {
        this.documentSnapshot = documentSnapshot;
    }

    /**
     * Only the two ids are written. documentSnapshot is excluded, and createdAt, which the query
     * orders by, is not set here.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("donorUserId", donorUserId);
        result.put("userId", userId);
        return result;
    }
}
