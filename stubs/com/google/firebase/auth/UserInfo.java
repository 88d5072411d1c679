/*
 * Stand-in for com.google.firebase:firebase-auth (not served): UserInfo, one identity provider
 * linked to a user ("firebase", "password", "facebook.com", "twitter.com").
 */
package com.google.firebase.auth;

import android.support.annotation.NonNull;

/**
 * Firebase's UserInfo also declares getUid, getEmail and other profile getters; here only the
 * provider id exists.
 */
public interface UserInfo {

    @NonNull
    String getProviderId();
}
