/*
 * Stand-in for com.google.firebase:firebase-auth (not served): FirebaseUser, one account of the
 * in-memory sign-in service kept by FirebaseAuth.
 */
package com.google.firebase.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser implements UserInfo {

    private final String uid;
    private final String email;
    private final String password;
    /** Linked providers in link order: "password" and/or outside providers. */
    final List<String> providerIds = new ArrayList<>();
    /** The outside accounts linked, as AuthCredential.account(). */
    final List<String> linkedAccounts = new ArrayList<>();

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
        if (password != null) providerIds.add("password");
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    String password() {
        return password;
    }

    /** This user's own entry in getProviderData(), as in Firebase. */
    @NonNull
    @Override
    public String getProviderId() {
        return "firebase";
    }

    /** The "firebase" entry, then one entry per linked provider. */
    @NonNull
    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        data.add(this);
        // Entries here hold only a provider id; Firebase's UserInfo entries also carry that
        // provider's uid, email and name.
        for (String providerId : providerIds) data.add(() -> providerId);
        return data;
    }

    @NonNull
    public Task<AuthResult> linkWithCredential(@NonNull AuthCredential credential) {
        return FirebaseAuth.getInstance().link(this, credential);
    }

    @NonNull
    public Task<Void> delete() {
        return FirebaseAuth.getInstance().delete(this);
    }
}
