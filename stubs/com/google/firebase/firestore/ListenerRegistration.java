/*
 * Stand-in for com.google.firebase:firebase-firestore (not served): ListenerRegistration, the
 * handle that stops a snapshot listener.
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {

    void remove();
}
