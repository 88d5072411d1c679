/*
 * Stand-in for com.google.firebase:firebase-auth (not served): AuthResult, the outcome of a
 * sign-in, account creation or link: the user concerned.
 */
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
