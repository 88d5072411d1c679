/*
 * Stand-in for com.google.firebase:firebase-firestore (not served): MetadataChanges, whether a
 * listener also hears changes that touch only snapshot metadata.
 */
package com.google.firebase.firestore;

public enum MetadataChanges {
    EXCLUDE,
    INCLUDE
}
