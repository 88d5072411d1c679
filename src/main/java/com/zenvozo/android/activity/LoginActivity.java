/*
 * Signs the user in to Firebase by one of three routes: the email and password typed into the
 * form, a Facebook access token, or a Twitter session token and secret. On start it asks the
 * device's saved-credential store for a password credential, and if one comes back it can fill the
 * form. When the user must pick among several, a picker is shown and the choice comes back through
 * onActivityResult under RC_LOAD. onActivityResult also hands every result to the Twitter client
 * and the Facebook callback manager, and handles the signup code itself. Facebook and Twitter
 * sign-ins are kept only when the account already has an email login provider; otherwise the
 * signed-in user is deleted and the failure path runs.
 */
package com.zenvozo.android.activity;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentSender;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Profile;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.TwitterAuthProvider;
import com.zenvozo.android.R;
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.models.user.User.LoginProvider;
import com.zenvozo.android.util.SponsorDialog;
import com.zenvozo.android.util.onSucFail;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "LoginActivity";
    /**
     * Request code for EmailSignUpActivity; a RESULT_OK under this code is passed on to this
     * activity's own caller and closes this screen.
     */
    public static final int REQUEST_SIGNUP = 0;
    private static final int REQUEST_READ_CONTACTS = 1;
    /**
     * Created in onCreate and first used in onStart, which the activity lifecycle always runs
     * afterwards.
     */
    CredentialsClient mCredentialsClient;
    /**
     * Set to true only after a credential-picker resolution has been launched without an
     * exception.
     */
    private boolean mIsResolving;
    /**
     * Request code for the credential-picker resolution; onActivityResult reads the chosen
     * Credential from its result data.
     */
    private static final int RC_LOAD = 93;

    // UI references.
    AutoCompleteTextView _emailText;
    EditText _passwordText;
    Button _loginButton;
    TextView _signupLink;
    TextView _ForgotPwd;
    AppCompatButton _twitterLink;
    AppCompatButton _facebookLink;

    /**
     * Its authorize callback only fires once onActivityResult passes it the matching result.
     */
    private TwitterAuthClient mTwitterAuthClient;
    /**
     * The Facebook callback registered in onCreate receives login results only through this
     * manager, which onActivityResult feeds.
     */
    private CallbackManager facebookCallbackManager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);



        // Set up the login form.
        _emailText = findViewById(R.id.input_email);
        _signupLink = findViewById(R.id.link_signup);
        _ForgotPwd = findViewById(R.id.lbl_ForgotPwd);
        _passwordText = findViewById(R.id.input_password);
        _loginButton = findViewById(R.id.btn_login);
        _twitterLink = findViewById(R.id.twitter_link);
        _facebookLink = findViewById(R.id.facebook_link);
        mCredentialsClient = Credentials.getClient(this);

        mTwitterAuthClient = new TwitterAuthClient();



        // The keyboard's done action or IME_NULL (an enter key event) submits through the login
        // button, so the same validation path runs; returning true consumes the event.
        _passwordText.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                _loginButton.performClick();
                return true;
            }
            return false;
        });

        _loginButton.setOnClickListener((View view) -> {
            login();
        });

        // Starts the Facebook login flow with public_profile and user_friends read permissions;
        // the outcome reaches the callback registered below via onActivityResult and
        // facebookCallbackManager.
        _facebookLink.setOnClickListener((View view) -> {
            LoginManager.getInstance().logInWithReadPermissions(
                    LoginActivity.this,Arrays.asList("public_profile", "user_friends"));
        });

        _twitterLink.setOnClickListener((View view) -> {


            // On success the session goes to handleTwitterSession; a failure only prints the stack
            // trace, so the user is shown no message.
            mTwitterAuthClient.authorize(LoginActivity.this, new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    handleTwitterSession(result.data);
                }

                @Override
                public void failure(TwitterException e) {
                    e.printStackTrace();
                }
            });

        });

        // Signup is started for a result so that a completed signup can close this screen as well
        // (see onActivityResult).
        _signupLink.setOnClickListener(view -> {
            // Start the Signup activity
            Intent intent = new Intent(getApplicationContext(), EmailSignUpActivity.class);
            startActivityForResult(intent, REQUEST_SIGNUP);
        });

        _ForgotPwd.setOnClickListener(view -> {
            // Start the forgot password activity
            Intent intent = new Intent(getApplicationContext(), ForgotPasswordActivity.class);
            startActivity(intent);
        });


        // Register the Facebook login callback
        facebookCallbackManager = CallbackManager.Factory.create();
        // Only onSuccess acts; a cancelled or failed Facebook login leaves the form as it is with
        // no message.
        LoginManager.getInstance().registerCallback(facebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        handleFacebookSession(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }
                });

        // Any non-null current user reported here, whichever route produced it, closes this
        // screen; a null user or a failure keeps it open.
        User.currentUserListener(new onSucFail<User, Exception>() {
            @Override
            public void Success(User currentUser) {
                if (currentUser != null){
                    finish();
                }
            }

            @Override
            public void Failure(Exception e) {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only password logins are requested and no account types are set, which is why
        // onCredentialRetrieved acts only when the account type is null.
        CredentialRequest request = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .build();

        mCredentialsClient.request(request).addOnCompleteListener(
                new OnCompleteListener<CredentialRequestResponse>() {
                    @Override
                    public void onComplete(@NonNull Task<CredentialRequestResponse> task) {
                        // A single matching saved credential comes back directly, so the form is
                        // filled without any extra UI.
                        if (task.isSuccessful()) {
                            onCredentialRetrieved(task.getResult().getCredential());
                            return;
                        }

                        // Failure handling: a resolvable exception may need a picker, while a
                        // plain ApiException is only logged and the user signs in by hand.
                        Exception e = task.getException();
                        if (e instanceof ResolvableApiException) {
                            // This is most likely the case where the user has multiple saved
                            // credentials and needs to pick one. This requires showing UI to
                            // resolve the read request.
                            ResolvableApiException rae = (ResolvableApiException) e;
                            int status = rae.getStatusCode();
                            // SIGN_IN_REQUIRED means there is nothing saved to pick, so no UI is
                            // shown; any other resolvable status opens the picker under RC_LOAD.
                            if (status != CommonStatusCodes.SIGN_IN_REQUIRED) {
                                resolveResult(rae, RC_LOAD);
                            }
                        } else if (e instanceof ApiException) {
                            // The user must create an account or sign in manually.
                            Log.d(TAG, "Unsuccessful credential request.", e);

                            ApiException ae = (ApiException) e;
                            int errorCode = ae.getStatusCode();

                        }
                    }
                });
    }

    /**
     * Launches the resolution UI, whose outcome returns to onActivityResult with the given request
     * code; if the intent cannot be sent, the error is logged and mIsResolving is left unchanged.
     */
    private void resolveResult(ResolvableApiException rae, int requestCode) {
        try {
            rae.startResolutionForResult(this, requestCode);
            mIsResolving = true;
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Failed to send resolution.", e);
        }
    }


    /**
     * Validates first, then disables the login button so repeat taps can't start a second attempt
     * and shows an indeterminate progress dialog. After a 1000 ms delay it calls User.loginUser.
     * Each callback goes through onLoginSuccess or onLoginFailed, both of which re-enable the
     * button, and then dismisses the dialog.
     */
    public void login() {
        Log.d(TAG, "Login");

        if (!validate()) {
            return;
        }

        _loginButton.setEnabled(false);

        final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this,
                R.style.Theme_AppCompat_DayNight_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Authenticating...");
        progressDialog.show();

        // Both fields are read now, before the delay, so edits made during the 1000 ms wait are
        // not sent.
        String email = _emailText.getText().toString();
        String password = _passwordText.getText().toString();

        // A Handler created on the UI thread here runs the Runnable on that same thread after 1000
        // ms.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        User.loginUser(email, password, new onSucFail<String, Exception>() {
                            @Override
                            public void Failure(Exception e) {
                                // The failure toast is shown first and the dialog is dismissed
                                // after it.
                                onLoginFailed(e);
                                progressDialog.dismiss();
                            }

                            @Override
                            public void Success(String UserID) {
                                onLoginSuccess();
                                progressDialog.dismiss();
                            }
                        });
                    }
                }, 1000);
    }

    /**
     * Each branch checks its own request code, while the Twitter client and the Facebook manager
     * are handed every result and left to pick out their own.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SIGNUP) {
            if (resultCode == RESULT_OK) {
                // The signup result data is passed up to this activity's caller. finish() does not
                // return early, so the handlers below still run for this call.
                setResult(RESULT_OK, data);
                finish();
            }
        }

        mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);



        // The picked Credential is stored in the result data under Credential.EXTRA_KEY; a
        // cancelled pick is only logged.
        if (requestCode == RC_LOAD) {
            if (resultCode == RESULT_OK) {
                onCredentialRetrieved((Credential) data.getParcelableExtra(Credential.EXTRA_KEY));
            } else {
                Log.e(TAG, "Credential Read: NOT OK");
            }
        }

        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);


    }

    /**
     * Only credentials with a null account type fill the form, and only when both id and password
     * are non-null; the id goes into the email field. Anything else leaves the form unchanged.
     */
    private void onCredentialRetrieved(Credential credential) {

        String accountType = credential.getAccountType();
        if (accountType == null) {
            // Fill the login form with the saved password credential.
            if (credential.getPassword()!= null && credential.getId() != null){
                _emailText.setText(credential.getId());
                _passwordText.setText(credential.getPassword());
            }
        }
    }

    /**
     * Re-enables the button and then closes this screen.
     */
    public void onLoginSuccess() {
        _loginButton.setEnabled(true);
        finish();
    }

    /**
     * Shows the exception message in a long toast, logs it, and re-enables the button so the user
     * can try again.
     */
    public void onLoginFailed(Exception e) {
        Toast.makeText(getBaseContext(), "Login failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        Log.e(TAG, e.getLocalizedMessage());
        _loginButton.setEnabled(true);
    }

    /**
     * Only the password field is checked. For example, "abc12" (5 characters) fails: it sets the
     * error, takes focus and returns false. "abc123" passes and clears any earlier error.
     */
    public boolean validate() {

        boolean valid = true;

        String password = _passwordText.getText().toString();

        if (password.isEmpty() || password.length() < 6) {
            _passwordText.setError("Password must be at least 6 charters long");
            _passwordText.requestFocus();
            valid = false;
        } else {
            _passwordText.setError(null);
        }

        return valid;
    }

    /**
     * Turns the Facebook token into a Firebase credential and signs in with it. On success it
     * fetches the current user's login providers and accepts the login only if EMAIL is among
     * them. Otherwise it deletes the just-signed-in Firebase user and reports a failure, so this
     * route works only for accounts that were first created with email.
     */
    private void handleFacebookSession(AccessToken token) {

        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(LoginActivity.this,
                (@NonNull Task<AuthResult> task) -> {
                    if (task.isSuccessful()) {
                        User.getCurrentUserLoginProviders(new onSucFail<List<LoginProvider>, Exception>() {
                            @Override
                            public void Success(List<LoginProvider> providers) {
                                // The AuthResult is read from the task that has already completed
                                // successfully.
                                AuthResult result = task.getResult();

                                // The first EMAIL provider ends the method; an empty provider list
                                // falls through to the delete-and-fail path.
                                for (LoginProvider provider: providers){
                                    if (provider == LoginProvider.EMAIL){
                                        Log.d(TAG, "signInWithCredential:success");
                                        onLoginSuccess();

                                        return;
                                    }
                                }

                                if (result!= null) {
                                    // The Task returned by delete() is not awaited, so the failure
                                    // below is reported right away.
                                    result.getUser().delete();
                                }
                                onLoginFailed(new Exception("User must create user with email first"));
                            }

                            @Override
                            public void Failure(Exception e) {
                                onLoginFailed(e);
                            }
                        });



                    } else {
                        // If sign in fails, display a message to the user.
                        Log.w(TAG, "signInWithCredential:Failure", task.getException());
                        // The task's own exception is handed on and becomes the toast text.
                        onLoginFailed(task.getException());

                    }

                });
    }

    /**
     * Runs the same provider check as handleFacebookSession, but builds the Firebase credential
     * from the Twitter session's auth token and secret. It is called from the authorize success
     * callback.
     */
    final void handleTwitterSession(TwitterSession session) {
        Log.d(TAG, "handleTwitterSession:" + session);

        AuthCredential credential = TwitterAuthProvider.getCredential(
                session.getAuthToken().token,
                session.getAuthToken().secret);
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(LoginActivity.this,
                (@NonNull Task<AuthResult> task) -> {
                    if (task.isSuccessful()) {
                        User.getCurrentUserLoginProviders(new onSucFail<List<LoginProvider>, Exception>() {
                            @Override
                            public void Success(List<LoginProvider> providers) {
                                AuthResult result = task.getResult();

                                for (LoginProvider provider: providers){
                                    if (provider == LoginProvider.EMAIL){
                                        Log.d(TAG, "signInWithCredential:success");
                                        onLoginSuccess();

                                        return;
                                    }
                                }

                                // As in the Facebook path, a sign-in without an EMAIL provider
                                // removes the Firebase user before failing.
                                if (result != null){
                                result.getUser().delete();
                                 }
                                onLoginFailed(new Exception("User must create user with email first"));
                            }

                            @Override
                            public void Failure(Exception e) {
                                onLoginFailed(e);
                            }
                        });



                    } else {
                        // If sign in fails, display a message to the user.
                        Log.w(TAG, "signInWithCredential:Failure", task.getException());
                        onLoginFailed(task.getException());

                    }

                });

    }

    /**
     * True for any string that contains "@"; for example, "a@" passes.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    /**
     * True for 5 or more characters; for example, "abcd" fails and "abcde" passes.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }



    /**
     * Queries the device owner's profile contact data rows, keeping only email rows with the
     * primary address first; the columns come from ProfileQuery.PROJECTION.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new CursorLoader(this,
                // Retrieve data rows for the device user's 'profile' contact.
                Uri.withAppendedPath(Profile.CONTENT_URI, Contacts.Data.CONTENT_DIRECTORY),
                ProfileQuery.PROJECTION,

                // Select only email addresses.
                Contacts.Data.MIMETYPE + " = ?", new String[]{Email.CONTENT_ITEM_TYPE},

                // Show primary email addresses first. Note that there won't be
                // a primary email address if the user hasn't specified one.
                Contacts.Data.IS_PRIMARY + " DESC");
    }

    /**
     * Walks the cursor from its first row and collects the ADDRESS column (index 0). For an empty
     * cursor, isAfterLast is true at once, so an empty list reaches the adapter.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        List<String> emails = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            emails.add(cursor.getString(ProfileQuery.ADDRESS));
            cursor.moveToNext();
        }

        addEmailsToAutoComplete(emails);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Supplies the collected addresses as the email field's autocomplete dropdown, one line per
     * entry.
     */
    private void addEmailsToAutoComplete(List<String> emailAddressCollection) {
        //Create adapter to tell the AutoCompleteTextView what to show in its dropdown list.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(LoginActivity.this,
                        android.R.layout.simple_dropdown_item_1line, emailAddressCollection);

        _emailText.setAdapter(adapter);
    }

    /**
     * Shows SponsorDialog through the support fragment manager under the tag "fragment_sponsor".
     */
    private void sponsorDialog(){
        DialogFragment sponsorDoalog = new SponsorDialog();
        sponsorDoalog.show(getSupportFragmentManager(), "fragment_sponsor");
    }


    /**
     * ADDRESS and IS_PRIMARY are column indexes into PROJECTION, so they must change whenever
     * PROJECTION is reordered.
     */
    private interface ProfileQuery {
        String[] PROJECTION = {
                Email.ADDRESS,
                Email.IS_PRIMARY,
        };

        int ADDRESS = 0;
        int IS_PRIMARY = 1;
    }
}
