/*
 * Stand-in for com.google.firebase:firebase-auth (not served): TwitterAuthProvider, makes a
 * credential from a Twitter token and secret.
 */
package com.google.firebase.auth;

import android.support.annotation.NonNull;
import android.text.TextUtils;

public class TwitterAuthProvider {

    private TwitterAuthProvider() {}

    @NonNull
    public static AuthCredential getCredential(@NonNull String token, @NonNull String secret) {
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return new AuthCredential("twitter.com", token + ":" + secret);
    }
}
