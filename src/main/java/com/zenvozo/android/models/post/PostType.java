/*
 * Pairs a post's content type with its blur type, both as enums.
 */
package com.zenvozo.android.models.post;

import android.support.annotation.NonNull;

import com.google.firebase.firestore.Exclude;

import java.util.HashMap;
import java.util.Map;

public class PostType {
    private PostContentType type;
    private PostBlurType blurType;
    public enum PostBlurType {
        SELECT, PERCENTAGE, NONE,
        ONE, TWO, THREE
    }
    public enum PostContentType {
        IMAGE, VIDEO, AUDIO, TEXT
    }
    /**
     * The no-argument constructor lets Firestore build the object before filling it through the
     * setters.
     */
    public PostType() {}
    public PostType(PostContentType type, PostBlurType blurType) {
        this.type = type;
        this.blurType = blurType;
    }
    /**
     * Stores each enum by name; both fields must be set, since name() is called on each.
     */
    @Exclude
    public Map <String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put("type", type.name());
        map.put("blurType", blurType.name());
        return map;
    }
    /**
     * Gives, for example, "IMAGE:NONE"; a null field prints as "null".
     */
    @NonNull
    @Override
    public String toString() {
        return type + ":" + blurType;
    }

    public PostBlurType getBlurType() {
        return blurType;
    }

    public PostContentType getType() {
        return type;
    }

    public void setType(PostContentType type) {
        this.type = type;
    }

    public void setBlurType(PostBlurType blurType) {
        this.blurType = blurType;
    }
}
