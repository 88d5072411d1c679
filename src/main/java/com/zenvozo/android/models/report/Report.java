/*
 * Describes a user's report about a user, a comment or a post and writes it to the Firestore
 * reports collection. uploadReport first reserves a document id and stores it on the report. It
 * then writes the toMap output under that id, so the stored document carries its own id.
 */
package com.zenvozo.android.models.report;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.zenvozo.android.util.onSucFail;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class Report {
    private String id;
    private String title;
    private String userReporting;
    private String comment;
    private String contentId;
    private ContentType contentType;

    /**
     * Upper-cases the text before lookup, so "post" gives POST. A name that matches no constant
     * throws IllegalArgumentException, and null throws NullPointerException.
     */
    public static ContentType getContentTypeFromString(String contentType){

        return  ContentType.valueOf(contentType.toUpperCase());
    }
    private Report() {
    }

    public enum ContentType {
        USER,
        COMMENT,
        POST
    }

    public Report(String title, String userReporting, String comment, String contentId, ContentType contentType) {
        this.title = title;
        this.userReporting = userReporting;
        this.comment = comment;
        this.contentId = contentId;
        this.contentType = contentType;
    }

    /**
     * @param callback the function that runs after the upload. V is a string if success and an exception if failure
     */
    public static void uploadReport(Report report, onSucFail<String, Exception> callback ){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // document() with no path makes a new random id on the client, so the id is known before
        // the write starts.
        String docId = db.collection("reports").document().getId();
        report.setId(docId);

        db.collection("reports").document(docId).set(report.toMap())
                .addOnSuccessListener(aVoid -> callback.Success("Successfully Uploaded Report"))
                .addOnFailureListener(e -> callback.Failure(e));
    }

    private void setId(String id) {
        this.id = id;
    }

    /**
     * Stored keys differ from the field names: userReporting becomes userId, title becomes subject
     * and comment becomes description. contentType is stored as its enum name under type, which
     * throws if contentType is null.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("userId", userReporting);
        result.put("type", contentType.name());
        result.put("contentId", contentId);
        result.put("subject", title);
        result.put("description", comment);
        return result;
    }
}
