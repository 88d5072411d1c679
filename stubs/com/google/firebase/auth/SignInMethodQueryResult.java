/*
 * Stand-in for com.google.firebase:firebase-auth (not served): SignInMethodQueryResult, the
 * sign-in methods registered for an email address (empty when there is no such account).
 */
package com.google.firebase.auth;

import java.util.List;

public interface SignInMethodQueryResult {

    List<String> getSignInMethods();
}
