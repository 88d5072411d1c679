/*
 * Stand-in for com.google.firebase:firebase-auth (not served): FirebaseAuth, here a plain sign-in
 * service with its accounts in memory. Like Firebase it refuses a badly formatted email, an email
 * already taken, a password under six characters and a wrong password; an unknown outside
 * credential signs in a new account. Task results and auth state listeners are delivered on the
 * main looper; listeners hear the state when added and whenever the signed-in user changes.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static final String NO_USER =
            "There is no user record corresponding to this identifier. The user may have been deleted.";
    private static final String UID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static FirebaseAuth instance;

    private final Map<String, FirebaseUser> users = new LinkedHashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private FirebaseUser currentUser;

    private FirebaseAuth() {}

    @NonNull
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    @Nullable
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Creates an email account and signs it in. */
    @NonNull
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email,
                                                                        @NonNull String password) {
        // An empty email or password gives a failed task here, while Firebase throws the
        // IllegalArgumentException from the call itself; the other methods below do the same.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) return failed(emptyString());
        // Every failure in this stub is a plain FirebaseException, while Firebase uses subclasses
        // such as FirebaseAuthInvalidCredentialsException or FirebaseAuthUserCollisionException,
        // so code that checks the exception type will not match here.
        if (!isEmail(email)) return failed(new FirebaseException("The email address is badly formatted."));
        if (password.length() < 6) {
            return failed(new FirebaseException(
                    "The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        if (userWithEmail(email) != null) {
            return failed(new FirebaseException("The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(newUid(), email.trim().toLowerCase(Locale.US), password);
        users.put(user.getUid(), user);
        return signIn(user);
    }

    @NonNull
    public synchronized Task<AuthResult> signInWithEmailAndPassword(@NonNull String email,
                                                                    @NonNull String password) {
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) return failed(emptyString());
        if (!isEmail(email)) return failed(new FirebaseException("The email address is badly formatted."));
        FirebaseUser user = userWithEmail(email);
        if (user == null) return failed(new FirebaseException(NO_USER));
        if (!password.equals(user.password())) {
            return failed(new FirebaseException("The password is invalid or the user does not have a password."));
        }
        return signIn(user);
    }

    /** Signs in the account linked to the outside credential, creating one if none is. */
    @NonNull
    public synchronized Task<AuthResult> signInWithCredential(@NonNull AuthCredential credential) {
        FirebaseUser user = userWithAccount(credential.account());
        if (user == null) {
            // An account created from a credential gets no email in this stub, while Firebase
            // fills in the email and profile that the provider reports.
            user = new FirebaseUser(newUid(), null, null);
            user.providerIds.add(credential.provider());
            user.linkedAccounts.add(credential.account());
            users.put(user.getUid(), user);
        }
        return signIn(user);
    }

    @NonNull
    public synchronized Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(@NonNull String email) {
        if (TextUtils.isEmpty(email)) return failed(emptyString());
        if (!isEmail(email)) return failed(new FirebaseException("The email address is badly formatted."));
        FirebaseUser user = userWithEmail(email);
        List<String> methods = user == null ? new ArrayList<>() : new ArrayList<>(user.providerIds);
        return succeeded(() -> methods);
    }

    /** No mail leaves this machine; the task tells whether Firebase would have sent one. */
    @NonNull
    public synchronized Task<Void> sendPasswordResetEmail(@NonNull String email) {
        if (TextUtils.isEmpty(email)) return failed(emptyString());
        if (!isEmail(email)) return failed(new FirebaseException("The email address is badly formatted."));
        if (userWithEmail(email) == null) return failed(new FirebaseException(NO_USER));
        return succeeded(null);
    }

    public synchronized void signOut() {
        setCurrentUser(null);
    }

    public synchronized void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        post(() -> listener.onAuthStateChanged(this));
    }

    /** For tests: forgets every account and auth state listener and signs out without telling anyone. */
    public synchronized void resetForTests() {
        users.clear();
        listeners.clear();
        currentUser = null;
    }

    synchronized Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        if (users.get(user.getUid()) != user) return failed(new FirebaseException(NO_USER));
        FirebaseUser owner = userWithAccount(credential.account());
        if (owner != null && owner != user) {
            return failed(new FirebaseException(
                    "This credential is already associated with a different user account."));
        }
        if (user.providerIds.contains(credential.provider())) {
            return failed(new FirebaseException("User has already been linked to the given provider."));
        }
        user.providerIds.add(credential.provider());
        user.linkedAccounts.add(credential.account());
        return succeeded(() -> user);
    }

    synchronized Task<Void> delete(FirebaseUser user) {
        // This stub deletes without any recent sign-in check, while Firebase can fail with
        // FirebaseAuthRecentLoginRequiredException when the last sign-in is too old.
        if (users.remove(user.getUid()) == null) return failed(new FirebaseException(NO_USER));
        if (currentUser == user) setCurrentUser(null);
        return succeeded(null);
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        // In this stub the user is current as soon as the call returns, before the task completes,
        // while in Firebase getCurrentUser changes only once the sign-in has succeeded.
        setCurrentUser(user);
        return succeeded(() -> user);
    }

    private void setCurrentUser(FirebaseUser user) {
        boolean changed = currentUser != user;
        currentUser = user;
        if (changed) {
            for (AuthStateListener listener : new ArrayList<>(listeners)) {
                post(() -> listener.onAuthStateChanged(this));
            }
        }
    }

    private FirebaseUser userWithEmail(String email) {
        String wanted = email.trim().toLowerCase(Locale.US);
        for (FirebaseUser user : users.values()) {
            if (wanted.equals(user.getEmail())) return user;
        }
        return null;
    }

    private FirebaseUser userWithAccount(String account) {
        for (FirebaseUser user : users.values()) {
            if (user.linkedAccounts.contains(account)) return user;
        }
        return null;
    }

    private static boolean isEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    private String newUid() {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        return uid.toString();
    }

    private static IllegalArgumentException emptyString() {
        return new IllegalArgumentException("Given String is empty or null");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static <T> Task<T> succeeded(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setResult(result));
        return source.getTask();
    }

    private static <T> Task<T> failed(Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setException(error));
        return source.getTask();
    }
}
