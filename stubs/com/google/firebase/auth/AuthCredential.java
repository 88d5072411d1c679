/*
 * Stand-in for com.google.firebase:firebase-auth (not served): AuthCredential, a token from an
 * outside identity provider. Here the provider's token itself names the outside account.
 */
package com.google.firebase.auth;

public class AuthCredential {

    private final String provider;
    private final String account;

    AuthCredential(String provider, String account) {
        this.provider = provider;
        this.account = account;
    }

    /**
     * This is package-private here, while Firebase's AuthCredential has a public getProvider().
     */
    String provider() {
        return provider;
    }

    /** Which outside account this is, e.g. "facebook.com:" + token. */
    String account() {
        return provider + ":" + account;
    }
}
