/*
 * Stand-in for com.google.firebase:firebase-storage (not served): FirebaseStorage, the bucket,
 * here a folder on this machine: "firebase-storage" under the files folder of the FirebaseApp's
 * Context, or under the temp folder when no FirebaseApp is initialized.
 */
package com.google.firebase.storage;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private FirebaseStorage() {}

    @NonNull
    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    /** The root of the bucket. */
    @NonNull
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** A reference at a path from the root, e.g. "users/x/profilePicture" or "/users/x/profilePicture". */
    @NonNull
    public StorageReference getReference(@NonNull String location) {
        return getReference().child(location);
    }

    File fileAt(String path) {
        Context context = context();
        // Objects are files on this device rather than in a Cloud Storage bucket, so nothing
        // leaves the machine.
        File base = context != null ? context.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        return new File(new File(base, "firebase-storage"), path);
    }

    /** The application Context, or null when no FirebaseApp is initialized. */
    static Context context() {
        try {
            return FirebaseApp.getInstance().getApplicationContext();
        } catch (IllegalStateException e) {
            return null;
        }
    }
}
