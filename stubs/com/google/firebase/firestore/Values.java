/*
 * Stand-in for com.google.firebase:firebase-firestore (not served): Values, how stored values are
 * compared, copied and looked up by field path, following Firestore's ordering of value types
 * (null, booleans, numbers, timestamps, strings, references, arrays, maps).
 */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Compares stored values by a type rank first and then within the type, looks up dotted field
 * paths in nested maps, and deep-copies maps and lists; the ranks cover only null, booleans,
 * numbers, timestamps, strings, references, lists and maps.
 */
final class Values {

    /** Returned by {@link #get} for a field path that does not exist in the document. */
    static final Object MISSING = new Object();

    private Values() {}

    /** Looks up a dotted field path such as "postType.type" in nested maps. */
    static Object get(Map<String, Object> data, String fieldPath) {
        Object current = data;
        for (String segment : fieldPath.split("\\.", -1)) {
            if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(segment)) {
                return MISSING;
            }
            current = ((Map<?, ?>) current).get(segment);
        }
        return current;
    }

    static boolean equal(Object a, Object b) {
        return compare(a, b) == 0;
    }

    static int compare(Object a, Object b) {
        int typeA = typeOrder(a);
        int typeB = typeOrder(b);
        if (typeA != typeB) return Integer.compare(typeA, typeB);
        switch (typeA) {
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                return compareNumbers((Number) a, (Number) b);
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                return ((String) a).compareTo((String) b);
            case 5:
                return ((DocumentReference) a).path().compareTo(((DocumentReference) b).path());
            case 6:
                return compareLists((List<?>) a, (List<?>) b);
            case 7:
                return compareMaps((Map<?, ?>) a, (Map<?, ?>) b);
            default:
                return 0;
        }
    }

    private static int typeOrder(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Timestamp) return 3;
        if (value instanceof String) return 4;
        if (value instanceof DocumentReference) return 5;
        if (value instanceof List) return 6;
        if (value instanceof Map) return 7;
        // Any other value, such as bytes or a geo point, ranks last here and compares equal to
        // every other such value, while Firestore places bytes after strings and geo points after
        // references and orders each within its type.
        return 8;
    }

    private static int compareNumbers(Number a, Number b) {
        if (a instanceof Long && b instanceof Long) return Long.compare(a.longValue(), b.longValue());
        double x = a.doubleValue();
        double y = b.doubleValue();
        // NaN sorts before every other number
        if (Double.isNaN(x) || Double.isNaN(y)) {
            return Double.isNaN(x) ? (Double.isNaN(y) ? 0 : -1) : 1;
        }
        return Double.compare(x == 0.0 ? 0.0 : x, y == 0.0 ? 0.0 : y);
    }

    private static int compareLists(List<?> a, List<?> b) {
        for (int i = 0; i < a.size() && i < b.size(); i++) {
            int c = compare(a.get(i), b.get(i));
            if (c != 0) return c;
        }
        return Integer.compare(a.size(), b.size());
    }

    private static int compareMaps(Map<?, ?> a, Map<?, ?> b) {
        Iterator<? extends Map.Entry<?, ?>> x = new TreeMap<>(a).entrySet().iterator();
        Iterator<? extends Map.Entry<?, ?>> y = new TreeMap<>(b).entrySet().iterator();
        while (x.hasNext() && y.hasNext()) {
            Map.Entry<?, ?> ex = x.next();
            Map.Entry<?, ?> ey = y.next();
            int c = ((String) ex.getKey()).compareTo((String) ey.getKey());
            if (c == 0) c = compare(ex.getValue(), ey.getValue());
            if (c != 0) return c;
        }
        return Boolean.compare(x.hasNext(), y.hasNext());
    }

    /** Deep copy of a stored value; only maps and lists are mutable. */
    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (value instanceof Map) return copyMap((Map<String, Object>) value);
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) list.add(copy(element));
            return list;
        }
        return value;
    }

    static Map<String, Object> copyMap(Map<String, Object> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), copy(entry.getValue()));
        }
        return result;
    }
}
