/*
 * Stand-in for com.google.firebase:firebase-firestore (not served): DocumentSnapshot, a copy of one
 * document (or of its absence) taken from the in-memory store.
 */
package com.google.firebase.firestore;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

public class DocumentSnapshot {

    private final String path;
    private final Map<String, Object> data;

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    @NonNull
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A fresh copy of the fields, or null if the document does not exist. */
    @Nullable
    public Map<String, Object> getData() {
        return data == null ? null : Values.copyMap(data);
    }

    /** The value at a field path such as "postType.type"; numbers are Long or Double, dates Timestamp. */
    @Nullable
    public Object get(@NonNull String field) {
        if (data == null) return null;
        Object value = Values.get(data, field);
        return value == Values.MISSING ? null : Values.copy(value);
    }

    @Nullable
    public Long getLong(@NonNull String field) {
        Object value = get(field);
        if (value != null && !(value instanceof Number)) {
            throw new RuntimeException("Field '" + field + "' is not a java.lang.Number");
        }
        return value == null ? null : ((Number) value).longValue();
    }

    /** The document mapped onto the class, or null if it does not exist. */
    @Nullable
    public <T> T toObject(@NonNull Class<T> valueType) {
        return data == null ? null : CustomClassMapper.convertToCustomClass(data, valueType);
    }

    String path() {
        return path;
    }

    Map<String, Object> data() {
        return data;
    }

    /**
     * This stub does not override equals, unlike the SDK's DocumentSnapshot, so compare snapshots
     * with this check, which looks only at path and fields.
     */
    boolean sameContent(DocumentSnapshot other) {
        return path.equals(other.path) && (data == null ? other.data == null : data.equals(other.data));
    }
}
