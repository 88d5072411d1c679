/*
 * Stand-in for com.google.firebase:firebase-auth (not served): FacebookAuthProvider, makes a
 * credential from a Facebook access token.
 */
package com.google.firebase.auth;

import android.support.annotation.NonNull;
import android.text.TextUtils;

public class FacebookAuthProvider {

    private FacebookAuthProvider() {}

    @NonNull
    public static AuthCredential getCredential(@NonNull String accessToken) {
        if (TextUtils.isEmpty(accessToken)) throw new IllegalArgumentException("Given String is empty or null");
        return new AuthCredential("facebook.com", accessToken);
    }
}
