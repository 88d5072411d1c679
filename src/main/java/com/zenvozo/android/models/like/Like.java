/*
 * Records likes as documents in the Firestore "likes" collection, each pairing the signed-in user
 * from home_activity.cUser with a content id. likePost writes a new document under a random id,
 * didUserLikePost checks whether any document matches the user and content, and unlikePost deletes
 * the first match. No step checks for an existing like, so calling likePost twice stores two
 * documents; unlikePost then removes one of them, and didUserLikePost still reports true.
 */
package com.zenvozo.android.models.like;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.util.onSucFail;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class Like {
    // the content Id can be a post id, photo id, comment id
    private String id;
    private String contentId;
    private String userId;
    public static void likePost(String contentId, onSucFail<Void, Exception> callback) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference likesRef = db.collection("likes");
        // Allocates a random document id locally without writing, so the id can also be stored
        // inside the document.
        String id = likesRef.document().getId();
        Like like = new Like();
        // cUser must be set before any of these calls; a null one throws at getId.
        User cUser = home_activity.cUser;
        like.setId(id);
        like.setUserId(cUser.getId());
        like.setContentId(contentId);
        likesRef.document(id).set(like.toMap())
                .addOnSuccessListener(callback::Success)
                .addOnFailureListener(callback::Failure);
    }
    public static void didUserLikePost(String contentId, onSucFail<Boolean, Exception> callback)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference likesRef = db.collection("likes");
        User cUser = home_activity.cUser;
        likesRef
                .whereEqualTo("userId",cUser.getId())
                .whereEqualTo("contentId",contentId)
                .get().addOnSuccessListener(queryDocumentSnapshots ->  {
                    // Any matching document counts as liked; the number of matches is not checked.
                    if(queryDocumentSnapshots.isEmpty()) {
                        callback.Success(false);
                    } else {
                        callback.Success(true);
                    }
        })
        .addOnFailureListener(callback::Failure);
    }
    public static void unlikePost(String contentId, onSucFail<Boolean, Exception> eventList)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference likesRef = db.collection("likes");
        User cUser = home_activity.cUser;
        likesRef
                .whereEqualTo("userId",cUser.getId())
                .whereEqualTo("contentId",contentId)
                .get().addOnSuccessListener(queryDocumentSnapshots ->  {
                    // Nothing to delete: false tells the caller that no like existed, not that an
                    // error occurred.
                    if(queryDocumentSnapshots.isEmpty()) {
                        eventList.Success(false);
                    } else {
                        // Deletes only the first match; any further duplicates stay.
                        db.collection("likes").document(queryDocumentSnapshots.getDocuments().get(0).getId()).delete()
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        eventList.Success(true);
                                    }
                                })
                                .addOnFailureListener(eventList::Failure);
                    }
                })
                .addOnFailureListener(eventList::Failure);
    }

    @Exclude
    private Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("contentId", contentId);
        result.put("userId",userId);
        return result;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    private void setId(String id) {
        this.id = id;
    }

    private void setUserId(String userId) {
        this.userId = userId;
    }
}
