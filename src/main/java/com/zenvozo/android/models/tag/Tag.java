/*
 * Models a hashtag and its documents in the Firestore tags collection. It parses tag names out of
 * post text, checks whether a name is already stored, creates tag documents, and reads a tag or
 * the count of posts using it. Each remote call reports back once through an onSucFail callback.
 */
package com.zenvozo.android.models.tag;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.zenvozo.android.util.onSucFail;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@IgnoreExtraProperties
public class Tag {

    private static final String TAG = "Tag Model";
    /**
     * Values passed to doesTagNameExzist's Success: 1 when a tag with the name exists, 0 when none
     * does.
     */
    public static final Integer TAG_EXZIST = 1;
    public static final Integer TAG_DOESENT_EXZIST = 0;

    private String name;
    private String id;
    private Date createdAt;
    private List<String> postIds;
    public Tag() {
    }

    public Tag(String name) {
        this.name = name;
    }


    /**
     * Firestore's toObject yields null for a document that does not exist, so Success can receive
     * null for an unknown id.
     */
    public static void getTag(String tagId, onSucFail<Tag, Exception> eventListener) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("tags").document(tagId).get()
                .addOnSuccessListener(v -> eventListener.Success(v.toObject(Tag.class)))
                .addOnFailureListener(e -> eventListener.Failure(e));
    }

    /**
     * Counts posts whose tagIds array contains the id by fetching every matching post document and
     * taking the result size.
     */
    public static void getNumberOfTagingPosts(String tagId, onSucFail<Integer, Exception> eventListener) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("posts").whereArrayContains("tagIds", tagId).get()
                .addOnSuccessListener(v -> eventListener.Success(v.size()))
                .addOnFailureListener(e -> eventListener.Failure(e));
    }

    /**
     * Captures the run of non-whitespace after each '#': "hi #cats and #dogs!" gives cats and
     * dogs!, punctuation included. Repeats are kept, a lone '#' before a space gives nothing, and
     * "##a" gives #a. Each returned tag has only a name and no id.
     */
    public static List<Tag> extractTagsFromString(String post){
        Pattern tagPattern = Pattern.compile("#(\\S+)");
        Matcher matcher = tagPattern.matcher(post);
        List<Tag> tags = new ArrayList<>();
        while (matcher.find()) {
            tags.add(new Tag(matcher.group(1)));
        }
        return tags;
    }

    /**
     *
     * @param tagName The tag name (without the '#')
     */
    public static void doesTagNameExzist(String tagName, onSucFail<Integer, Exception> callback ){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Compares the exact stored name, so case and any leading '#' have to match how the tag
        // was created.
        db.collection("tags").whereEqualTo("name",tagName).get()
                .addOnSuccessListener(v -> {
                    if (v.isEmpty()){
                        callback.Success(TAG_DOESENT_EXZIST);
                    } else {
                        callback.Success(TAG_EXZIST);
                    }
                })
                .addOnFailureListener( e ->  callback.Failure(e));
    }

    /**
     * This is to create a tag which MUST NOT already have an existing firebase id.
     */
    public static void createTag(Tag tag, onSucFail<Tag, Exception> callback){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Overwrites tag.id with a fresh client-generated id and writes only id and name, leaving
        // out createdAt and postIds. On success it hands back the same object, now carrying that
        // id.
        tag.id = db.collection("tags").document().getId();
        db.collection("tags").document(tag.id).set(tag.toMap())
                .addOnSuccessListener(v -> callback.Success(tag))
                .addOnFailureListener(e -> callback.Failure(e));
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("name", name);

        return result;
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<String> getPostIds() {
        return postIds;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getId() {
        return id;
    }
}
