/*
 * Stores follow relationships as documents in the top-level follows collection, each holding the
 * followed userId and the followerUserId, and answers follow queries over that collection.
 * followUser adds a document, unfollowUser finds and deletes one, getFollowers lists the follower
 * ids of a user, and iscUserFollowing tests whether one pair exists. All results come back
 * asynchronously through onSucFail callbacks.
 */
package com.zenvozo.android.models.user;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.zenvozo.android.util.onSucFail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An object showing following details in the collection called follows
 */
@IgnoreExtraProperties
public class Follow {

    // id of the user following
    private String followerUserId;

    // id of the user being followed
    private String userId;

    /**
     * The no-argument constructor lets toObjects(Follow.class) build instances in getFollowers.
     */
    public Follow() {}

    protected Follow(String userId, String followerUserId) {
        this.userId = userId;
        this.followerUserId = followerUserId;
    }

    /**
     * Each call adds a document with a fresh auto id and does no existence check, so following the
     * same user twice leaves two documents for the pair.
     */
    public static void followUser(String followerUserId, String userId, onSucFail<Void, Exception> callback) {
        CollectionReference ref = FirebaseFirestore.getInstance().collection("follows");
        ref.document().set(new Follow(userId, followerUserId).toMap())
                .addOnSuccessListener(callback::Success).addOnFailureListener(callback::Failure);
    }

    /**
     * Reports false when no document matches. Otherwise it deletes only the first matching
     * document and reports true after the delete succeeds, so any further documents for the same
     * pair remain.
     */
    public static void unfollowUser(String followerUserId, String userId, onSucFail<Boolean, Exception> callback) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("follows").whereEqualTo("followerUserId", followerUserId)
                .whereEqualTo("userId", userId).get().addOnSuccessListener(snapshot -> {
                    if (snapshot.isEmpty()) callback.Success(false);
                    else db.collection("follows").document(snapshot.getDocuments().get(0).getId())
                            .delete().addOnSuccessListener(v -> callback.Success(true))
                            .addOnFailureListener(callback::Failure);
                }).addOnFailureListener(callback::Failure);
    }

    public static void getFollowers(String userId, onSucFail<List<String>, Exception> callback) {
        FirebaseFirestore.getInstance().collection("follows")
                .whereEqualTo("userId", userId).get().addOnSuccessListener(snapshot -> {
                    // Each document is mapped to a Follow and only its follower id is kept; a user
                    // with no followers gets an empty list.
                    List<Follow> followers = snapshot.toObjects(Follow.class);
                    List<String> ids = new ArrayList<>();
                    for (Follow follow: followers) {
                        ids.add(follow.getFollowerUserId());
                    }
                    callback.Success(ids);
                }).addOnFailureListener(callback::Failure);
    }

    /**
     * This checks if a user is following the other
     * @param followerUserId Id of user maybe following
     * @param userId Id of user possibly been followed
     * @param callback Boolean result
     */
    public static void iscUserFollowing(String followerUserId, String userId, onSucFail<Boolean, Exception> callback) {
        FirebaseFirestore.getInstance().collection("follows")
                .whereEqualTo("userId", userId)
                .whereEqualTo("followerUserId", followerUserId)
                .limit(1).get().addOnSuccessListener(snapshot -> {
                    // True exactly when at least one document matches both ids; limit(1) keeps the
                    // read to one document.
                    callback.Success(!snapshot.isEmpty());
                }).addOnFailureListener(callback::Failure);
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("userId", userId);
        map.put("followerUserId", followerUserId);
        return map;
    }

    private String getUserId() {
        return userId;
    }

    private void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFollowerUserId() {
        return followerUserId;
    }

    public void setFollowerUserId(String followerUserId) {
        this.followerUserId = followerUserId;
    }
}
