/*
 * Shows the current user's photo and names, links Twitter or Facebook logins to the signed-in
 * Firebase user, and opens related settings screens. onCreate resets both linked flags, wires the
 * buttons, registers the Facebook login callback and requests the user's existing login providers,
 * which may mark either network as linked. A link click starts that network's sign-in only while
 * its flag is false. The sign-in result comes back through onActivityResult, which forwards it to
 * both SDKs, and the resulting token becomes a Firebase credential passed to User.linkAccounts.
 * Success sets the flag and hides the add icon, so later clicks do nothing.
 */
package com.zenvozo.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.TwitterAuthProvider;
import com.zenvozo.android.R;
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.util.onSucFail;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Arrays;
import java.util.List;

public class ProfileSettingsActivity extends AppCompatActivity {

    private static final String TAG = "ProfileSettings Activit";
    /**
     * Kept as a field because the same client that starts authorize must also receive
     * onActivityResult to complete the flow.
     */
    private TwitterAuthClient mTwitterAuthClient;
    /**
     * Receives Facebook login results from onActivityResult and routes them to the callback
     * registered in onCreate.
     */
    private CallbackManager facebookCallbackManager;

    ImageView mTwitterAdd;
    ImageView mFacebookAdd;
    TextView _twitterText;
    TextView _facebookText;
    /**
     * Boxed flags that the click handlers unbox, so they must hold a value before any click;
     * onCreate sets both to false first.
     */
    Boolean mTwitterLinked;
    Boolean mFacebookLinked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_settings);
        ImageView mProfileImage = findViewById(R.id.profile_image);
        TextView mFullnameDisplay = findViewById(R.id.fullname_display);
        TextView mUsernameDisplay = findViewById(R.id.username_display);

        final View mTwitter = findViewById(R.id.link_twitter_btn);
        _twitterText = findViewById(R.id.connection_info_twitter);
        final View mFacebook = findViewById(R.id.link_facebook_btn);
        _facebookText = findViewById(R.id.connection_info_facebook);

        final View mEditProfile = findViewById(R.id.edit_profile_btn);
        final View mEditNotifications = findViewById(R.id.edit_notifications_btn);
        Button mSignOut = findViewById(R.id.sign_out_btn);
        mTwitterAdd = findViewById(R.id.iv_twitter_add);
        mFacebookAdd = findViewById(R.id.iv_facebook_add);

        mTwitterLinked =mFacebookLinked = false;
        mTwitterAuthClient = new TwitterAuthClient();

        mTwitter.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!mTwitterLinked) {
                            // A Twitter failure, like a Facebook cancel or error, leaves the label
                            // unchanged, so the user can simply click again.
                            mTwitterAuthClient.authorize(ProfileSettingsActivity.this, new Callback<TwitterSession>() {
                                @Override
                                public void success(Result<TwitterSession> result) {
                                    handleTwitterSession(result.data);
                                }

                                @Override
                                public void failure(TwitterException exception) {

                                }
                            });
                        }

                    }
                });

        mFacebook.setOnClickListener(
                v -> {
                    if (!mFacebookLinked) {
                        // The login result is not returned here; it arrives through
                        // onActivityResult at the callback registered below.
                        LoginManager.getInstance().logInWithReadPermissions(
                                this,
                                Arrays.asList("public_profile", "user_friends"));

                    }

                });

        // Registered during onCreate, so it is in place before any login started by the button can
        // report back.
        facebookCallbackManager = CallbackManager.Factory.create();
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

        // Asynchronous: the labels update whenever the provider list arrives, which may be after
        // the rest of the setup below.
        checkSocialLinked();


        mEditProfile.setOnClickListener(v -> {
            Intent gotoEditprofile = new Intent(this, EditProfileActivity.class);
            startActivity(gotoEditprofile);
        });

        mEditNotifications.setOnClickListener(v -> {
            Intent gotoEditNotifications;
            // On Android O and later the system's per-app notification settings open; older
            // versions use the app's own notifications screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                gotoEditNotifications = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                gotoEditNotifications.putExtra(Settings.EXTRA_APP_PACKAGE, this.getPackageName());
            }else{
                gotoEditNotifications = new Intent(this, EditNotificatinsActivity.class);
            }
            startActivity(gotoEditNotifications);
        });

        mSignOut.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FirebaseAuth auth = FirebaseAuth.getInstance();
                        // Signs out of Firebase only; this handler does no navigation of its own.
                        auth.signOut();
                    }
                });


        // home_activity.cUser is a shared static user; when it is null, the image and name views
        // keep their layout defaults.
        if (home_activity.cUser != null) {
            User cUser = home_activity.cUser;
            RequestBuilder<Drawable> request = Glide.with(this)
                    .load(cUser.getProfileImageRefrence())
                    .signature(new ObjectKey(cUser.getProfilePictureHash()));

            request.apply(new RequestOptions().centerInside()
                    .placeholder(R.drawable.default_profile_image))
                    .into(mProfileImage);

            if (cUser.getUsername() != null) {
                mUsernameDisplay.setText(String.format("@%s", cUser.getUsername()));
            } else {
                mUsernameDisplay.setText("");
            }
            // The full name shows only when both parts are present; if either is missing, the
            // whole field is blank.
            if ((cUser.getFirstName() != null) && (cUser.getLastName() != null)) {
                mFullnameDisplay.setText(String.format("%s %s", cUser.getFirstName(), cUser.getLastName()));
            } else {
                mFullnameDisplay.setText("");
            }

        }
    }

    public void checkSocialLinked() {
        // A failure is only logged, so both networks stay shown as unlinked and clickable.
        User.getCurrentUserLoginProviders(new onSucFail<List<User.LoginProvider>, Exception>() {
            @Override
            public void Failure(Exception e) {
                Log.d(TAG, "Unable to get providers", e);
            }

            @Override
            public void Success(List<User.LoginProvider> providers) {
                if (providers.contains(User.LoginProvider.FACEBOOK)) {
                    setFacebookLinked();
                }
                if (providers.contains(User.LoginProvider.TWITTER)) {
                    setTwitterLinked();
                }
            }
        });

    }

    /**
     * Marks Twitter as linked: green label, add icon hidden and flag set, which turns the link
     * click into a no-op.
     */
    public void setTwitterLinked() {
        _twitterText.setText("Linked");
        _twitterText.setTextColor(Color.parseColor("#00FF00"));
        mTwitterAdd.setVisibility(View.GONE);
        mTwitterLinked = true;
    }

    /**
     * Used for any link failure; it turns the label red but leaves the flag false, so linking can
     * be tried again.
     */
    public void setTwitterFailedLinked() {
        _twitterText.setText("Account Linked to another account");
        _twitterText.setTextColor(Color.parseColor("#FF0000"));
    }

    public void setFacebookLinked() {
        _facebookText.setText("Linked");
        _facebookText.setTextColor(Color.parseColor("#00FF00"));
        mFacebookAdd.setVisibility(View.GONE);
        mFacebookLinked = true;
    }

    public void setFacebookFailedLinked() {
        _facebookText.setText("Account Linked to another account");
        _facebookText.setTextColor(Color.parseColor("#FF0000"));
    }

    private void handleFacebookSession(AccessToken token) {
        // The Facebook access token string becomes a Firebase credential, which is linked to the
        // current Firebase user.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());

        User.linkAccounts(this, FirebaseAuth.getInstance().getCurrentUser(), credential, new onSucFail<AuthResult, Exception>() {
            @Override
            public void Failure(Exception e) {
                setFacebookFailedLinked();
            }

            @Override
            public void Success(AuthResult authResult) {
                setFacebookLinked();
            }
        });

    }

    private void handleTwitterSession(TwitterSession session) {
        Log.d(TAG, "handleTwitterSession:" + session);

        // The Firebase Twitter credential needs both the token and the secret from the session.
        AuthCredential credential = TwitterAuthProvider.getCredential(
                session.getAuthToken().token,
                session.getAuthToken().secret);

        User.linkAccounts(this, FirebaseAuth.getInstance().getCurrentUser(), credential,
                new onSucFail<AuthResult, Exception>() {
                    @Override
                    public void Failure(Exception e) {
                        setTwitterFailedLinked();
                    }

                    @Override
                    public void Success(AuthResult authResult) {
                        setTwitterLinked();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to both SDKs, since the login that produced it may have come from
        // either network.
        mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Navigation helpers that each start one screen without finishing this one.
     */
    public void gotoPrivacyPolicy(View view) {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(intent);
    }

    public void gotoTermsOfService(View view) {
        Intent intent = new Intent(this, TermsServiceActivity.class);
        startActivity(intent);
    }

    public void gotoReportAbuse(View view) {
        Intent intent = new Intent(this, ReportAbuseActivity.class);
        startActivity(intent);
    }

    public void goToAddAccount(View view) {
        Intent intent = new Intent(this, AddBankAccountActivity.class);
        startActivity(intent);
    }


}
