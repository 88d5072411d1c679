/*
 * Drives the app's launch and sign-in screens under Robolectric, from the splash screen through
 * onboarding, the sign-in chooser, email, Facebook and Twitter login, and the password reset. Each
 * test starts screens with the shared Steps helpers. It then checks the intent each screen started
 * next, whether the screen is finishing, FirebaseAuth's current user, or the toast or field error
 * shown. Steps.account leaves the new user signed in, so tests that need a signed-out login screen
 * call signOut() after it. Facebook's reply is handed back as an activity result built by
 * FacebookAnswer.
 */
package com.zenvozo.android.account;

import static com.zenvozo.android.account.Steps.account;
import static com.zenvozo.android.account.Steps.click;
import static com.zenvozo.android.account.Steps.follow;
import static com.zenvozo.android.account.Steps.start;
import static com.zenvozo.android.account.Steps.type;
import static com.zenvozo.android.account.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.login.FacebookAnswer;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.zenvozo.android.R;
import com.zenvozo.android.SplashScreen;
import com.zenvozo.android.TestApp;
import com.zenvozo.android.activity.EmailSignUpActivity;
import com.zenvozo.android.activity.ForgotPasswordActivity;
import com.zenvozo.android.activity.LoginActivity;
import com.zenvozo.android.activity.LoginChooserActivity;
import com.zenvozo.android.activity.OnboardingActivity;
import com.zenvozo.android.activity.home_activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 4, 5 (log in with Facebook / Twitter) and 6: launch, the sign-in gate, logging in. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndSignInTest {

    /**
     * Runs before every test, so each one starts from the state TestApp.boot() sets up.
     */
    @Before
    public void setUp() {
        TestApp.boot();
    }

    @Test
    public void firstRunWalksOnboardingToHome() {
        SplashScreen splash = start(SplashScreen.class);
        // The channel must already exist once the splash screen has been started and settled,
        // before any donation notification is posted.
        assertNotNull(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .getNotificationChannel("donation_notification"));
        OnboardingActivity onboarding = follow(splash, OnboardingActivity.class);
        Button next = onboarding.findViewById(R.id.btn_next);
        // Pages 1 to 3: each of these three Next clicks only moves the pager and starts no
        // activity. The fourth click, made once the button reads "Start", is the one that leaves
        // onboarding.
        for (int page = 1; page < 4; page++) {
            click(onboarding, R.id.btn_next);
            assertNull(shadowOf(onboarding).peekNextStartedActivity());
        }
        assertEquals("Start", next.getText().toString());
        click(onboarding, R.id.btn_next);
        follow(onboarding, home_activity.class);
        // Onboarding finishes itself as it hands over to home.
        assertTrue(onboarding.isFinishing());
    }

    @Test
    public void skipLeavesOnboardingAndLaterRunsGoStraightHome() {
        // The splash screen sends a first run to onboarding, so the test reaches Skip through it.
        OnboardingActivity onboarding = follow(start(SplashScreen.class), OnboardingActivity.class);
        click(onboarding, R.id.skip_text);
        assertEquals(home_activity.class.getName(),
                shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        assertTrue(onboarding.isFinishing());

        // A second start of the splash screen in the same test goes straight to home. Skipping
        // therefore has to leave a record that onboarding was seen.
        SplashScreen again = start(SplashScreen.class);
        assertEquals(home_activity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeWithNobodySignedInOpensTheChooser() {
        // No signOut here: the test relies on nobody being signed in after boot, which makes home
        // start the chooser.
        LoginChooserActivity chooser = follow(start(home_activity.class), LoginChooserActivity.class);
        click(chooser, R.id.btn_login);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns, so the second click is checked
        // against a fresh queue.
        click(chooser, R.id.btn_create_account);
        assertEquals(EmailSignUpActivity.class.getName(),
                shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInUserPassesTheGateAndClosesTheChooser() {
        FirebaseAuth.getInstance().signOut();
        // The chooser is started with nobody signed in. It then has to notice a sign-in that
        // happens while it is open.
        LoginChooserActivity chooser = start(LoginChooserActivity.class);
        // Creating the account signs it in. The chooser reacts by finishing.
        String uid = account("ada@example.com", "secret1", "ada").getUid();
        assertTrue(chooser.isFinishing());

        home_activity home = start(home_activity.class);
        // With a user signed in, home starts no chooser and loads the profile into the static
        // cUser.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(uid, home_activity.cUser.getId());
    }

    @Test
    public void emailLoginSignsInAndCloses() {
        account("ada@example.com", "secret1", "ada");
        // account() leaves Ada signed in; signing out makes the login form do the work.
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.input_email, "ada@example.com");
        type(login, R.id.input_password, "secret1");
        click(login, R.id.btn_login);
        // Lets the clock pass the progress dialog's own delay before the result is checked.
        waitFor(1000);
        assertEquals("ada@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginRefusesShortAndWrongPasswords() {
        account("ada@example.com", "secret1", "ada");
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.input_email, "ada@example.com");
        // A 3-character password is refused on the form itself, with a field error and no toast.
        type(login, R.id.input_password, "abc");
        click(login, R.id.btn_login);
        waitFor(1000);
        assertNotNull(((EditText) login.findViewById(R.id.input_password)).getError());
        assertNull(ShadowToast.getLatestToast());

        // This password gets past the form's check but is wrong. Firebase's refusal comes back as
        // a toast, the button is enabled again, nobody is signed in, and the form stays open.
        type(login, R.id.input_password, "wrong-one");
        click(login, R.id.btn_login);
        waitFor(1000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Login failed: The password is invalid"));
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(login.isFinishing());
    }

    @Test
    public void facebookLoginOfAnAccountMadeWithEmailSignsIn() {
        // Links a Facebook credential to the email account. The settle lets the link finish before
        // signOut.
        account("ada@example.com", "secret1", "ada").linkWithCredential(FacebookAuthProvider.getCredential("fb-ada"));
        TestApp.settle();
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = start(LoginActivity.class);
        answerFacebook(login, "fb-ada");
        assertEquals("ada@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(login.isFinishing());
    }

    @Test
    public void facebookOrTwitterLoginWithoutAnEmailAccountIsRefused() {
        LoginActivity login = start(LoginActivity.class);
        // No account carries this Facebook token, and the app refuses social sign-in for anyone
        // without an email account.
        answerFacebook(login, "fb-stranger");
        assertEquals("Login failed: User must create user with email first", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(login.isFinishing());

        // Twitter's sign-in can't be had here: its failure signs nobody in and leaves the form open.
        click(login, R.id.twitter_link);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(login.isFinishing());
    }

    @Test
    public void forgotPasswordSendsTheResetEmail() {
        account("ada@example.com", "secret1", "ada");
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.lbl_ForgotPwd);
        ForgotPasswordActivity forgot = follow(login, ForgotPasswordActivity.class);
        type(forgot, R.id.input_reset_email, "ada@example.com");
        click(forgot, R.id.btn_send_reset);
        // the answer reaches the screen through the main looper, at times a pass later
        for (int i = 0; i < 10 && ShadowToast.getTextOfLatestToast() == null; i++) TestApp.settle();
        assertEquals("Password reset email sent to ada@example.com", ShadowToast.getTextOfLatestToast());
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void forgotPasswordTellsOfAMissingOrUnknownEmail() {
        // Started directly, with no account created, so any address typed is unknown.
        ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class);
        EditText email = forgot.findViewById(R.id.input_reset_email);
        click(forgot, R.id.btn_send_reset);
        // An empty email is caught on the form, before any request.
        assertEquals("Please enter your email", email.getError().toString());

        type(forgot, R.id.input_reset_email, "nobody@example.com");
        click(forgot, R.id.btn_send_reset);
        // Firebase's "no user record" message is shown on the field. The button is enabled again
        // and the screen stays open.
        assertTrue(email.getError().toString().startsWith("There is no user record"));
        assertTrue(forgot.findViewById(R.id.btn_send_reset).isEnabled());
        assertFalse(forgot.isFinishing());
    }

    /** Taps the Facebook button and hands back Facebook's answer for the account with this token. */
    private static void answerFacebook(LoginActivity login, String token) {
        // The Facebook button starts FacebookActivity for a result. The test checks that target,
        // then answers it as a successful Facebook login for the token.
        click(login, R.id.facebook_link);
        Intent facebook = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, FacebookAnswer.signedIn(facebook, token));
        // Settles twice before returning, so callers can assert on the sign-in outcome right away.
        TestApp.settle();
        TestApp.settle();
    }
}
