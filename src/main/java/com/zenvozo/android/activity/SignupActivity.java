/*
 * Gathers a new account's first name, last name, username and picture, with optional Twitter and
 * Facebook links, while the email and password come in as intent extras. A social link only stores
 * a Firebase credential. The sign-up button is enabled only when both policy boxes are checked; it
 * runs isValid and then signUpUser. signUpUser waits three seconds, creates the user, logs them
 * in, links any stored credentials, uploads the picture, and returns email, password and username
 * to the caller through setResult. onActivityResult passes results to the Twitter client, the
 * Facebook callback manager, the image picker and the two policy screens.
 */
package com.zenvozo.android.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.storage.UploadTask;
import com.myhexaville.smartimagepicker.ImagePicker;
import com.myhexaville.smartimagepicker.OnImagePickedListener;
import com.zenvozo.android.R;
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.util.onSucFail;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignupActivity extends AppCompatActivity {

    private static final String TAG = "SignUp Activity";
    /**
     * This has to be the same client that authorize is called on, because onActivityResult sends
     * the login result back through it.
     */
    TwitterAuthClient mTwitterAuthClient;
    /**
     * Registered with LoginManager in onCreate. The Facebook callback only fires because
     * onActivityResult forwards results to this manager.
     */
    private CallbackManager facebookCallbackManager;

    TextView needPic;
    /**
     * Set by the image picker. It stays null until a picture is chosen, and isValid refuses
     * sign-up while it is null.
     */
    Uri profileImageUri;
    private ImagePicker imagePicker;

    /**
     * Request codes: 85 and 86 tell the privacy-policy and terms screens apart in
     * onActivityResult, and 84 is used for the storage permission request in mayRequestImage.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 84;
    private static final int REQUEST_PRIVACY_POLICY = 85;
    private static final int REQUEST_TERMS_SERVICE = 86;

    /**
     * Built from a successful Twitter or Facebook login and null until then. They are used only
     * after the new account is created and logged in, when signUpUser links them to it.
     */
    private AuthCredential twitterCredentials;
    private AuthCredential facebookCredentials;

    PorterShapeImageView _profileImage;
    EditText _inputFirstName;
    EditText _inputLastName;
    EditText _inputUsername;
    View _linkTwitter;
    View _linkFacebook;
    TextView _twitterText;
    TextView _facebookText;
    Button _signup_btn;

    CheckBox _termsOfService_chk;
    CheckBox _privatePolicy_chk;

    /**
     * These flags follow the two checkboxes. They flip on each click, and they are set directly
     * from the policy screens' results. The sign-up button is enabled only while both are true.
     */
    boolean termsOfServiceCheaked = false;
    boolean privatePolicyCheaked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The listener shows the chosen image and records its uri. The picker works only because
        // onActivityResult and onRequestPermissionsResult forward to it.
        imagePicker = new ImagePicker(this, null, new OnImagePickedListener() {
            @Override
            public void onImagePicked(Uri imageUri) {
                _profileImage.setImageURI(imageUri);
                profileImageUri = imageUri;
            }
        });

        _termsOfService_chk = findViewById(R.id.chk_tos);
        _privatePolicy_chk = findViewById(R.id.chk_pp);

        _profileImage = findViewById(R.id.profile_image);
        _inputFirstName = findViewById(R.id.input_firstname);
        _inputLastName = findViewById(R.id.input_lastname);
        _inputUsername = findViewById(R.id.input_username);
        needPic = findViewById(R.id._Error);
        _signup_btn = findViewById(R.id.btn_sign_up);

        _linkTwitter = findViewById(R.id.link_twitter);
        _linkFacebook = findViewById(R.id.link_facebook);
        _twitterText = findViewById(R.id.connection_info_twitter);
        _facebookText = findViewById(R.id.connection_info_facebook);

        mTwitterAuthClient = new TwitterAuthClient();
        // Twitter login only stores a credential and marks the link. Any TwitterException shows
        // the "linked to another account" message, whatever the cause.
        _linkTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTwitterAuthClient.authorize(SignupActivity.this, new Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> twitterSessionResult) {
                        handleTwitterSession(twitterSessionResult.data);
                        setTwitterLinked();
                    }

                    @Override
                    public void failure(TwitterException e) {
                        setTwitterFailedLinked();
                    }
                });
            }
        });

        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleFacebookSession(loginResult.getAccessToken());
                setFacebookLinked();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
                Log.d(TAG, "Unable to link facebook account", e);
                setFacebookFailedLinked();
            }
        });

        // Starts Facebook login with the public_profile and user_friends read permissions. The
        // outcome arrives at the callback registered above.
        _linkFacebook.setOnClickListener(view -> LoginManager
                .getInstance()
                .logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends")));


        _profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imagePicker.choosePicture(true);
            }
        });

        _inputUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The username is checked only when the field loses focus. A USERNAME result marks
                // the field as taken, and any other result clears the field's error.
                if (!hasFocus) {

                    String username = ((EditText)v).getText().toString();

                    User.checkUserExists(username, new onSucFail<User.loginType, Exception>() {
                        @Override
                        public void Failure(Exception e) {
                            Toast.makeText(getApplicationContext(),
                                    e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void Success(User.loginType result) {
                            switch (result){
                                case USERNAME:
                                    ((EditText)v).setError("User with this username already exists");
                                    Toast.makeText(getApplicationContext(),
                                            "Please check fields", Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    ((EditText)v).setError(null);
                                    break;
                            }
                        }
                    });
                }
            }
        });

        _signup_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isValid()) {
                    signUpUser();
                } else {
                    Toast.makeText(getApplicationContext(), "Please check fields", Toast.LENGTH_SHORT).show();
                }
            }
        });


        _termsOfService_chk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is toggled rather than read from the checkbox. Checking terms enables
                // the button only if privacy is already checked; for example, with privacy
                // checked, this click enables sign-up. Unchecking always disables the button.
                if (!termsOfServiceCheaked) {
                    if (privatePolicyCheaked) {
                        _signup_btn.setEnabled(true);
                    }
                    termsOfServiceCheaked = true;
                } else {
                    _signup_btn.setEnabled(false);
                    termsOfServiceCheaked = false;
                }
            }
        });

        _privatePolicy_chk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!privatePolicyCheaked) {
                    privatePolicyCheaked = true;
                    if (termsOfServiceCheaked)
                        _signup_btn.setEnabled(true);
                } else {
                    _signup_btn.setEnabled(false);
                    privatePolicyCheaked = false;
                }
            }
        });
    }

    /**
     * Turns the Twitter session's token and secret into a Firebase credential. The linking itself
     * waits until signUpUser has created the account.
     */
    private void handleTwitterSession(TwitterSession session) {
        Log.d(TAG, "handleTwitterSession:" + session);

        twitterCredentials = TwitterAuthProvider.getCredential(
                session.getAuthToken().token,
                session.getAuthToken().secret);
    }

    /**
     * Turns the Facebook access token into a Firebase credential, stored for linking after sign-up
     * just like the Twitter one.
     */
    private void handleFacebookSession(AccessToken token) {
        Log.d(TAG, "handleFacebookSession:" + token);

        facebookCredentials = FacebookAuthProvider.getCredential(token.getToken());
    }

    /**
     * Every check runs even after one fails, so each bad field shows its own error, and each
     * failing field calls requestFocus in turn. Returns true only when every check passed.
     */
    private boolean isValid() {
        boolean valid = true;
        String username = _inputUsername.getText().toString();
        String firstName = _inputFirstName.getText().toString();
        String lastName = _inputLastName.getText().toString();

        // Regex check for username
        String regex = "(^[_0-9A-z.]+)\\Z";
        // Because of ^ and \Z, the whole username must consist of the listed characters, with at
        // most a trailing line terminator allowed. For example, "john.doe" matches and "john doe"
        // fails because of the space. An empty string fails here because of +, so it gets this
        // message and not the length one.
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(username);
        boolean matchFound = matcher.find();

        // Errors from the previous attempt are cleared first, so fields that have been fixed lose
        // their old messages before the checks run again.
        _inputUsername.setError(null);
        _inputFirstName.setError(null);
        _inputLastName.setError(null);

        if (!matchFound) {
            _inputUsername.setError("Username must be characters . _ 0-9 a-z");
            _inputUsername.requestFocus();
            valid = false;
        } else if (username.isEmpty() || username.length() < 2) {
            _inputUsername.setError("Username must be at least 2 characters");
            _inputUsername.requestFocus();
            valid = false;
        }

        if (firstName.isEmpty()) {
            _inputFirstName.setError("First Name is required");
            _inputFirstName.requestFocus();
            valid = false;
        }

        if (lastName.isEmpty()) {
            _inputLastName.setError("Last Name is required");
            _inputLastName.requestFocus();
            valid = false;
        }

        // A picture is required. The error text is cleared once a uri exists, so a later valid
        // attempt removes the message.
        if (profileImageUri == null) {
            needPic.setText("Picture is required");
            needPic.requestFocus();
            valid = false;
        } else {
            needPic.setText(null);
        }

        return valid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded to all three handlers before the policy codes are checked
        // here.
        mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        imagePicker.handleActivityResult(resultCode, requestCode, data);

        // The policy screens send back a boolean extra "data". It sets both the checkbox and its
        // flag, and the button is enabled only when both flags are true. A result that is not OK,
        // or null data, leaves everything as it was.
        if (resultCode == RESULT_OK && requestCode == REQUEST_PRIVACY_POLICY) {
            if (data != null) {
                boolean checked = data.getBooleanExtra("data", false);
                _privatePolicy_chk.setChecked(checked);
                privatePolicyCheaked = checked;
                _signup_btn.setEnabled(privatePolicyCheaked && termsOfServiceCheaked);
            }
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_TERMS_SERVICE) {
            if (data != null) {
                boolean checked = data.getBooleanExtra("data", false);
                _termsOfService_chk.setChecked(checked);
                termsOfServiceCheaked = checked;
                _signup_btn.setEnabled(privatePolicyCheaked && termsOfServiceCheaked);
            }
        }
    }

    /**
     * Makes the toolbar's up arrow behave like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * These four methods show each provider's link status in the status text: green "Linked" on
     * success, red on failure.
     */
    public void setTwitterLinked() {
        _twitterText.setText("Linked");
        _twitterText.setTextColor(Color.parseColor("#00FF00"));
    }

    public void setTwitterFailedLinked() {
        _twitterText.setText("Account Linked to another account");
        _twitterText.setTextColor(Color.parseColor("#FF0000"));
    }

    public void setFacebookLinked() {
        _facebookText.setText("Linked");
        _facebookText.setTextColor(Color.parseColor("#00FF00"));
    }

    public void setFacebookFailedLinked() {
        _facebookText.setText("Account Linked to another account");
        _facebookText.setTextColor(Color.parseColor("#FF0000"));
    }

    public void signUpUser() {
        // Needs the launching intent to carry the email and password extras. If the intent has no
        // extras at all, getExtras returns null and the next line throws a NullPointerException.
        Bundle extras = getIntent().getExtras();
        final String email = extras.getString("email");
        final String password = extras.getString("password");

        final User user = new User();
        user.setEmail(email);
        user.setFirstName(_inputFirstName.getText().toString());
        user.setLastName(_inputLastName.getText().toString());
        user.setUsername(_inputUsername.getText().toString());

        // The indeterminate dialog stays on screen until one of the final callbacks below
        // dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(SignupActivity.this,
                R.style.Theme_AppCompat_DayNight_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Creating User...");
        progressDialog.show();

        // The Handler posts to the current thread's looper, so account creation starts three
        // seconds after the dialog appears and runs its callbacks on this thread.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                User.createUser(user, password, new com.zenvozo.android.util.onSucFail<String, Exception>() {
                    @Override
                    public void Failure(Exception e) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(),
                                e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void Success(String id) {
                        // The new account is logged in with the same email and password, so that
                        // FirebaseAuth's current user is that account when linking happens. If
                        // login fails, the dialog closes and no result is returned.
                        User.loginUser(user.getEmail(), password, new onSucFail<String, Exception>() {
                            @Override
                            public void Failure(Exception e) {
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(),
                                        "Error logging in user please login manually", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void Success(String id) {
                                // Linking is started for each stored credential without waiting
                                // for its result. A failed link only shows a toast and does not
                                // stop sign-up, and finish() may run before these callbacks
                                // arrive.
                                if (twitterCredentials != null) {
                                    User.linkAccounts(SignupActivity.this,
                                            FirebaseAuth.getInstance().getCurrentUser(),
                                            twitterCredentials, new com.zenvozo.android.util.onSucFail<AuthResult, Exception>() {
                                                @Override
                                                public void Failure(Exception e) {
                                                    Log.d(TAG, "Failed to link Twitter user" + e.getMessage());
                                                    Toast.makeText(getApplicationContext(),
                                                            "Failed to link Twitter user" + e.getMessage(), Toast.LENGTH_LONG).show();
                                                }

                                                @Override
                                                public void Success(AuthResult result) {
                                                    Log.d(TAG, "Linked Twitter user");
                                                }
                                            });
                                }

                                if (facebookCredentials != null) {
                                    User.linkAccounts(SignupActivity.this,
                                            FirebaseAuth.getInstance().getCurrentUser(),
                                            facebookCredentials, new com.zenvozo.android.util.onSucFail<AuthResult, Exception>() {
                                                @Override
                                                public void Failure(Exception e) {
                                                    Log.d(TAG, "Failed to link Facebook user" + e.getMessage());
                                                    Toast.makeText(getApplicationContext(),
                                                            "Failed to link Facebook user" + e.getMessage(), Toast.LENGTH_LONG).show();
                                                }

                                                @Override
                                                public void Success(AuthResult result) {
                                                    Log.d(TAG, "Linked Facebook user");
                                                }
                                            });
                                }

                                // Both outcomes of the upload return RESULT_OK with the email,
                                // password and username, so a failed picture upload still
                                // completes sign-up after showing a warning.
                                if (profileImageUri != null) {
                                    User.uploadProfilePhoto(getApplicationContext(), user.getId(), profileImageUri, new com.zenvozo.android.util.onSucFail<UploadTask.TaskSnapshot, Exception>() {
                                        @Override
                                        public void Failure(Exception e) {
                                            Toast.makeText(getApplicationContext(), "Error Uploading profile Picture Please try again", Toast.LENGTH_SHORT).show();
                                            Log.e(TAG, e.getMessage());
                                            progressDialog.dismiss();
                                            Intent returnIntent = new Intent();
                                            returnIntent.putExtra("email", email);
                                            returnIntent.putExtra("password", password);
                                            returnIntent.putExtra("username", user.getUsername());
                                            setResult(RESULT_OK, returnIntent);
                                            finish();
                                        }

                                        @Override
                                        public void Success(UploadTask.TaskSnapshot result) {
                                            progressDialog.dismiss();
                                            Intent returnIntent = new Intent();
                                            returnIntent.putExtra("email", email);
                                            returnIntent.putExtra("password", password);
                                            returnIntent.putExtra("username", user.getUsername());
                                            setResult(RESULT_OK, returnIntent);
                                            finish();
                                        }
                                    });
                                } else {
                                    progressDialog.dismiss();
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("email", email);
                                    returnIntent.putExtra("password", password);
                                    returnIntent.putExtra("username", user.getUsername());
                                    setResult(RESULT_OK, returnIntent);
                                    finish();
                                }
                            }
                        });
                    }
                });
            }
        }, 3000);
    }

    /**
     * Checks whether the storage permission is granted and requests it if not.
     *
     * @return true if the permission is already available
     */
    private boolean mayRequestImage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Runtime permissions only exist from Android 6.0 on
            return true;
        }

        // Verify permissions
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // Show user rationale for permission
        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Snackbar.make(_profileImage, R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.M)
                        public void onClick(View v) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
                        }
                    });
        } else {
            // Request permissions from user
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
        }
        // false means the permission is not available yet. A request or a rationale is in
        // progress, and any grant comes back through onRequestPermissionsResult.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission outcomes go to the image picker, so it receives the results of the permission
        // requests it makes.
        imagePicker.handlePermission(requestCode, grantResults);
    }

    /**
     * Takes a View so it fits the click-handler signature. The policy screen's answer comes back
     * to onActivityResult under REQUEST_PRIVACY_POLICY.
     */
    public void openPrivacyPolicy(View view) {
        Intent openPrivacyPolicyIntent = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
        startActivityForResult(openPrivacyPolicyIntent, REQUEST_PRIVACY_POLICY);
    }

    /**
     * Same pattern as openPrivacyPolicy. The terms screen's answer comes back to onActivityResult
     * under REQUEST_TERMS_SERVICE and sets the terms checkbox.
     */
    public void openTermsService(View view){
        Intent openTermsServiceIntent = new Intent(getApplicationContext(), TermsServiceActivity.class);
        startActivityForResult(openTermsServiceIntent, REQUEST_TERMS_SERVICE);
    }
}
