/*
 * Maps entries of the Firestore "activity" collection, which are notifications addressed to a user
 * through toUserId, and offers static helpers around them. A device token is added to the
 * recipient's notificationTokens document, and an entry is marked read by merging read=true into
 * its document. Unread entries among the newest are counted by a live listener, and the newest
 * entries can also be fetched once with their document ids copied in. Every helper uses the
 * default Firestore instance and reports through a callback; notificationRead needs an id, which
 * getActivityFeed fills from the document id.
 */
package com.zenvozo.android.models.activity;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.zenvozo.android.util.QuickHash;
import com.zenvozo.android.util.onSucFail;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Firestore mapping drops document fields that have no matching property here instead of warning
 * about each one.
 */
@IgnoreExtraProperties
public class Activity {
    private static final String TAG = "Notificaion indicator";
    private String id;
    /**
     * False marks an unread entry; the live listener counts the entries where this is false.
     */
    private boolean read;
    private String toUserId;
    private String userId;
    private String content;
    private String postId;
    private ActivityType type;
    /**
     * Sort key for both queries, newest first.
     */
    private Date createdAt;

    /**
     * Firestore stores enum values by constant name, so renaming a constant stops older documents
     * from mapping to it.
     */
    public enum ActivityType{
        COMMENT,
        FOLLOW,
        LIKE,
        SHARE,
        DONATION
    }
    public Date getCreatedAt() {
        return createdAt;
    }


    /**
     * The getRead name gives the mapped property the name "read", matching the field that
     * notificationRead merges.
     */
    public boolean getRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * arrayUnion adds the token only if the array lacks it, so registering the same token twice
     * leaves one copy. The merge keeps the document's other fields and creates the document if it
     * is missing.
     */
    public static void registerToReceiveNotifications(String userId, String token, onSucFail<Void, Exception> callback)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        Map<String, Object> fields = new HashMap<>();
        fields.put("notificationTokens", FieldValue.arrayUnion(token));
        db.collection("users").document(userId).collection("notifications").document("notificationTokens")
                .set(fields, SetOptions.merge()).addOnSuccessListener(callback::Success).addOnFailureListener(callback::Failure);
    }
    public static void notificationRead(@Nonnull Activity activity, onSucFail<Void,Exception> eventList)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Merging writes only the read field and leaves the rest of the entry intact;
        // activity.getId() must hold the document id.
        db.collection("activity").document(activity.getId()).set(new QuickHash("read",true),SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Success gets null because the write yields no value.
                        eventList.Success(null);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        eventList.Failure(e);
                    }
                });
    }
    /**
     * Uses a live snapshot listener, so eventlist is called again on every change to the newest
     * limit entries for toUserId, until the returned registration is removed.
     */
    public static ListenerRegistration getActivityFeedReadNotificationAmount(String toUserId,String userId, int limit, NotificationsReadAmountListener eventlist)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference activityRef = db.collection("activity");
        EventListener<QuerySnapshot> listener = new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots,
                                @Nullable FirebaseFirestoreException e) {
                // The error is passed on, and no count is computed for this event.
                if(e != null) {
                    eventlist.failure(e);
                    return;
                }
                if(queryDocumentSnapshots != null) {
                    List<Activity> activities = queryDocumentSnapshots.toObjects(Activity.class);
                    // Despite the variable name, this counts entries whose read is false: of five
                    // entries with two read, 3 is reported.
                    Integer readAmount = 0;
                    for(Activity activity : activities) {
                        readAmount = activity.getRead() ? readAmount : readAmount + 1;
                    }
                    eventlist.readAmountUpdated(readAmount);
                }
            }
        };

        // Firestore applies the limit after ordering, whatever the builder order, so this watches
        // the newest limit entries. An equality filter combined with orderBy on another field
        // needs a composite index.
        return activityRef
                .whereEqualTo("toUserId",toUserId)
                .limit(limit)
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .addSnapshotListener(listener);
    }
    public static void getActivityFeed(String toUserId,String userId, int limit, onSucFail<List<Activity>,Exception> eventlist) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference activityRef = db.collection("activity");
        activityRef
                .whereEqualTo("toUserId",toUserId)
                .limit(limit)
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .get()
                    .addOnFailureListener(eventlist::Failure)
                    .addOnSuccessListener(querySnapshots -> {
                        // One-shot read of the same query; unlike the listener, it fires once.
                        List<Activity> activities = querySnapshots.toObjects(Activity.class);
                        // toObjects keeps the order of getDocuments, so index i pairs each object
                        // with its snapshot; the document id is copied because it is not
                        // necessarily a stored field.
                        for(int i = 0; i < querySnapshots.getDocuments().size(); i++) {
                            activities.get(i).setId(querySnapshots.getDocuments().get(i).getId());
                        }
                        eventlist.Success(activities);
                    });

    }

    public String getToUserId() {
        return toUserId;
    }

    public String getUserId() {
        return userId;
    }

    public String getContent() {
        return content;
    }

    public String getPostId() {
        return postId;
    }

    public ActivityType getType() {
        return type;
    }
}
