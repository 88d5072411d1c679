/*
 * Stand-in for com.google.firebase:firebase-firestore (not served): FieldValue, a marker put in
 * written data that the store resolves against the stored value. Only arrayUnion is used.
 */
package com.google.firebase.firestore;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FieldValue {

    private final List<Object> elements;

    private FieldValue(List<Object> elements) {
        this.elements = elements;
    }

    /**
     * Adds each element that the stored array does not already hold. A field that is missing or
     * not an array becomes an array of exactly these elements.
     */
    @NonNull
    public static FieldValue arrayUnion(@NonNull Object... elements) {
        List<Object> values = new ArrayList<>();
        for (Object element : Arrays.asList(elements)) {
            values.add(CustomClassMapper.serialize(element));
        }
        return new FieldValue(values);
    }

    /** The value the field takes when this marker is written over {@code current}. */
    Object applyTo(Object current) {
        List<Object> result = current instanceof List
                ? new ArrayList<>((List<?>) current) : new ArrayList<>();
        for (Object element : elements) {
            boolean present = false;
            for (Object existing : result) {
                if (Values.equal(existing, element)) {
                    present = true;
                    break;
                }
            }
            if (!present) result.add(Values.copy(element));
        }
        return result;
    }
}
