/*
 * Maps documents of the Firestore "comments" collection and offers static helpers to read and
 * write them. getLatestComments fetches the newest comments on a post and starts an author lookup
 * for each one. commentOnPost writes a new comment by the signed-in user held in
 * home_activity.cUser, and getComment reads one comment by id. Writes go through toMap, so this
 * class stores only id, content, postId and userId; createdAt, toUser and user are read back when
 * present.
 */
package com.zenvozo.android.models.comment;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.firebase.firestore.Query;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.util.onSucFail;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@IgnoreExtraProperties
public class Comment {
    private static final String TAG = "Comment Model";
    private String id;
    private String content;
    private String userId;
    private String postId;
    private String toUser;
    private Date createdAt;
    /**
     * Author object attached after loading; toMap leaves it out, so it is never written here.
     */
    private User user;
    /**
     * Firestore leaves out documents that lack the ordered createdAt field, so only comments that
     * carry it are returned.
     */
    public static void getLatestComments(String postId,String userId,int limit, onSucFail<List<Comment>,Exception> eventList) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference commentsRef = db.collection("comments");
        commentsRef
                .whereEqualTo("postId",postId)
                .limit(limit)
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        List<Comment> comments = queryDocumentSnapshots.toObjects(Comment.class);
                        if(comments != null) {
                            for(Comment comment : comments) {
                                // eventList.Success below does not wait for these lookups. Each
                                // comment's user is set whenever its own lookup succeeds and stays
                                // null if it fails, because Failure does nothing.
                                User.getUser(comment.getUserId(), new onSucFail<User, Exception>() {
                                    @Override
                                    public void Success(User user) {
                                        comment.setUser(user);
                                    }

                                    @Override
                                    public void Failure(Exception e) {

                                    }
                                });
                            }
                        }
                        eventList.Success(comments);
                    })
                    .addOnFailureListener(eventList::Failure);

    }

    public static void commentOnPost(String postId, String content, onSucFail<Void, Exception> callback)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference commentsRef = db.collection("comments");
        // document() with no path only makes a reference with a random id and writes nothing, so
        // the id can be stored inside the comment before the write.
        String id = commentsRef.document().getId();
        Comment comment = new Comment();
        // Relies on the static current user being set; a null cUser throws at getId.
        User cUser = home_activity.cUser;
        comment.setId(id);
        comment.setUserId(cUser.getId());
        comment.setContent(content);
        comment.setPostId(postId);

        // set without merge replaces any document already at this id.
        commentsRef.document(id).set(comment.toMap())
                .addOnSuccessListener(callback::Success)
                .addOnFailureListener(callback::Failure);

    }
    public static void getComment(String id, onSucFail<Comment, Exception> callback)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference commentRef = db.collection("comments");
        // toObject gives null when no document has this id, so the callback can receive null.
        commentRef.document(id).get()
                .addOnSuccessListener(commentSnapshot -> callback.Success(commentSnapshot.toObject(Comment.class)))
                .addOnFailureListener(callback::Failure);
    }



    /**
     * Builds the write payload; createdAt, toUser and user are not included.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("content",content);
        result.put("postId", postId);
        result.put("userId",userId);
        return result;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }
    public String getPostId() {
        return postId;
    }

    public String getUserId() {
        return userId;
    }

    public String getToUser() {
        return toUser;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date date) {
        this.createdAt = date;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
