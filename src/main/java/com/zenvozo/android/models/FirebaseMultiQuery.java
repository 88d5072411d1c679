/*
 * Declares an empty public class with no fields or methods.
 */
package com.zenvozo.android.models;

public class FirebaseMultiQuery {
}
