package com.zenvozo.android.util;

import java.util.HashMap;

/**
 * A map written in one expression from alternating keys and values:
 * {@code new QuickHash("amount", 10, "method", "standard")}.
 */
public class QuickHash extends HashMap<String, Object> {

    /**
     * @param keysAndValues key, value, key, value... Keys must be Strings and every key needs a
     *                      value after it.
     */
    public QuickHash(Object... keysAndValues) {
        super();
        // An odd count means the last key has no value. Checking first keeps the loop's i + 1
        // inside the array.
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("QuickHash needs a value for every key, got "
                    + keysAndValues.length + " arguments");
        }
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object key = keysAndValues[i];
            if (!(key instanceof String)) {
                throw new IllegalArgumentException("QuickHash key at argument " + i
                        + " is not a String: " + key);
            }
            // A repeated key keeps its last value, and null values are stored as given.
            put((String) key, keysAndValues[i + 1]);
        }
    }
}
