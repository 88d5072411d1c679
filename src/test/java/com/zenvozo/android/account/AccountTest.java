/*
 * Robolectric tests for creating an account, linking Facebook, signing out, editing the profile
 * and opening the settings pages. Each test starts from TestApp.boot, drives screens through the
 * Steps helpers, then runs the main looper with waitFor or settle before checking the signed-in
 * Firebase user, the user's Firestore document, stored files, toasts and field errors. Results
 * from pages opened for a result are handed back by hand with receiveResult, since Robolectric
 * does not pass a finished activity's result to its caller. Static helpers at the end build
 * intents, open screens and answer the policy and Facebook pages.
 */
package com.zenvozo.android.account;

import static com.zenvozo.android.account.Steps.account;
import static com.zenvozo.android.account.Steps.click;
import static com.zenvozo.android.account.Steps.follow;
import static com.zenvozo.android.account.Steps.pick;
import static com.zenvozo.android.account.Steps.picture;
import static com.zenvozo.android.account.Steps.start;
import static com.zenvozo.android.account.Steps.type;
import static com.zenvozo.android.account.Steps.userDoc;
import static com.zenvozo.android.account.Steps.waitFor;
import static com.zenvozo.android.account.Steps.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.login.FacebookAnswer;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.zenvozo.android.R;
import com.zenvozo.android.TestApp;
import com.zenvozo.android.activity.AddBankAccountActivity;
import com.zenvozo.android.activity.EditProfileActivity;
import com.zenvozo.android.activity.EmailSignUpActivity;
import com.zenvozo.android.activity.LoginChooserActivity;
import com.zenvozo.android.activity.PrivacyPolicyActivity;
import com.zenvozo.android.activity.ProfileSettingsActivity;
import com.zenvozo.android.activity.ReportAbuseActivity;
import com.zenvozo.android.activity.SignupActivity;
import com.zenvozo.android.activity.StripePrivacyPolicyActivity;
import com.zenvozo.android.activity.TermsServiceActivity;
import com.zenvozo.android.activity.home_activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

/** Jobs 3, 5 (linking), 7, 15 and 16: signing up, linking, signing out, the profile and settings pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

    @Before
    public void setUp() {
        // Clears Firebase apps and resets Firestore and Auth, so no account or document carries
        // over from an earlier test.
        TestApp.boot();
        // Camera is granted by default; the profile edit test denies it to reach the permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void emailSignUpCreatesTheUserWithPhoto() throws Exception {
        // Two steps: email and password first, then names, username, picture and the two accepted
        // policies.
        EmailSignUpActivity email = start(EmailSignUpActivity.class);
        type(email, R.id.input_email, "grace@example.com");
        type(email, R.id.input_password, "secret1");
        type(email, R.id.input_password_confirm, "secret1");
        click(email, R.id.btn_next);
        waitFor(3000);
        // The details screen is the one the email step started; signupIntent gives the same email
        // and password extras to tests that begin here.
        SignupActivity details = follow(email, SignupActivity.class);
        type(details, R.id.input_firstname, "Grace");
        type(details, R.id.input_lastname, "Hopper");
        type(details, R.id.input_username, "grace_h");
        click(details, R.id.profile_image);
        // Answers the picker opened by the image click with the test picture.
        pick(details, picture());
        click(details, R.id.chk_tos);
        click(details, R.id.chk_pp);
        click(details, R.id.btn_sign_up);
        waitFor(3000);

        // Sign up leaves the new account signed in, with the email typed in the first step.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("grace@example.com", user.getEmail());
        Map<String, Object> doc = userDoc(user.getUid());
        assertEquals("Grace", doc.get("firstName"));
        assertEquals("Hopper", doc.get("lastName"));
        assertEquals("grace_h", doc.get("username"));
        // The photo is stored at users/<uid>/profilePicture.
        assertTrue(profilePicture(user.getUid()).isFile());
        assertTrue(details.isFinishing());
        // The details screen closes with RESULT_OK for whoever started it.
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
    }

    @Test
    public void emailStepRefusesATakenEmailAndUnmatchedPasswords() {
        // Makes the account that owns the email, then signs out so the email step runs as a
        // newcomer.
        account("grace@example.com", "secret1", "grace_h");
        FirebaseAuth.getInstance().signOut();
        EmailSignUpActivity email = start(EmailSignUpActivity.class);
        type(email, R.id.input_email, "grace@example.com");
        type(email, R.id.input_password, "secret1");
        type(email, R.id.input_password_confirm, "secret1");
        click(email, R.id.btn_next);
        waitFor(3000);
        assertEquals("User with this email already exists", ShadowToast.getTextOfLatestToast());
        // A refused email starts no details screen.
        assertNull(shadowOf(email).getNextStartedActivity());

        type(email, R.id.input_email, "new@example.com");
        // Only the confirmation changes, so "secret1" in the password field no longer matches
        // "secret2".
        type(email, R.id.input_password_confirm, "secret2");
        click(email, R.id.btn_next);
        waitFor(3000);
        assertEquals("Passwords do not match",
                ((EditText) email.findViewById(R.id.input_password_confirm)).getError().toString());
        assertNull(shadowOf(email).getNextStartedActivity());
    }

    /** Cancelling the wait with back, or leaving the screen, drops the pending check. */
    @Test
    public void emailStepDropsItsCheckWhenCancelledOrLeft() {
        // One pass cancels the progress dialog with back, the other destroys the screen while the
        // check is pending.
        for (boolean cancel : new boolean[]{true, false}) {
            // Built here rather than through start, so the controller can drive the lifecycle
            // below.
            ActivityController<EmailSignUpActivity> controller = Robolectric.buildActivity(EmailSignUpActivity.class).setup();
            EmailSignUpActivity email = controller.get();
            type(email, R.id.input_email, "new@example.com");
            type(email, R.id.input_password, "secret1");
            type(email, R.id.input_password_confirm, "secret1");
            click(email, R.id.btn_next);
            if (cancel) {
                // The latest dialog is the one shown after Next.
                ShadowDialog.getLatestDialog().onBackPressed();
            } else {
                controller.pause().stop().destroy();
            }
            // Time runs on after the cancel or destroy; the check's answer must not open the
            // details screen.
            waitFor(3000);
            assertNull(shadowOf(email).getNextStartedActivity());
        }
    }

    @Test
    public void detailsStepNeedsAcceptedTermsPictureAndUsername() throws Exception {
        SignupActivity details = start(SignupActivity.class, signupIntent());
        // The button stays off until both the terms and the privacy boxes are ticked, in either
        // order.
        assertFalse(details.findViewById(R.id.btn_sign_up).isEnabled());
        click(details, R.id.chk_tos);
        assertFalse(details.findViewById(R.id.btn_sign_up).isEnabled());
        click(details, R.id.chk_pp);
        assertTrue(details.findViewById(R.id.btn_sign_up).isEnabled());

        type(details, R.id.input_firstname, "Grace");
        type(details, R.id.input_lastname, "Hopper");
        type(details, R.id.input_username, "grace_h");
        click(details, R.id.btn_sign_up);
        waitFor(3000);
        // Names and username are valid here, so the only complaint is the missing picture.
        assertEquals("Picture is required", ((TextView) details.findViewById(R.id._Error)).getText().toString());

        click(details, R.id.profile_image);
        pick(details, picture());
        // A space makes the username malformed: the field shows an error and a toast asks to check
        // the fields.
        type(details, R.id.input_username, "grace h");
        click(details, R.id.btn_sign_up);
        waitFor(3000);
        assertNotNull(((EditText) details.findViewById(R.id.input_username)).getError());
        assertEquals("Please check fields", ShadowToast.getTextOfLatestToast());
        // Neither refused attempt creates an account.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void acceptingTheTermsAndPrivacyPagesTicksTheirBoxes() {
        SignupActivity details = start(SignupActivity.class, signupIntent());
        // Tapping a box's label opens its page; accepting there ticks the box.
        withText(details, "I accept the terms of service").performClick();
        TermsServiceActivity terms = follow(details, TermsServiceActivity.class);
        assertEquals("https://www.zenvozo.com/terms-of-service/",
                shadowOf((WebView) terms.findViewById(R.id.wv_terms_service)).getLastLoadedUrl());
        // Hands the page's Accept result back to the details screen.
        answerPolicy(details, terms);

        withText(details, "I accept the privacy policy").performClick();
        PrivacyPolicyActivity privacy = follow(details, PrivacyPolicyActivity.class);
        assertNotNull(shadowOf((WebView) privacy.findViewById(R.id.wv_privacy_policy)).getLastLoadedUrl());
        answerPolicy(details, privacy);

        assertTrue(((CheckBox) details.findViewById(R.id.chk_tos)).isChecked());
        assertTrue(((CheckBox) details.findViewById(R.id.chk_pp)).isChecked());
        assertTrue(details.findViewById(R.id.btn_sign_up).isEnabled());
    }

    @Test
    public void twitterLinkAtSignUpShowsItsFailure() {
        SignupActivity details = start(SignupActivity.class, signupIntent());
        // The info line shows the same text the Facebook test below shows for an account linked to
        // another user.
        click(details, R.id.link_twitter);
        assertEquals("Account Linked to another account",
                ((TextView) details.findViewById(R.id.connection_info_twitter)).getText().toString());
    }

    @Test
    public void facebookLinksFromSettings() {
        // Settings needs a signed-in user; the Firebase user object is kept to read its providers
        // afterwards.
        FirebaseUser user = account("ada@example.com", "secret1", "ada");
        ProfileSettingsActivity settings = start(ProfileSettingsActivity.class);
        // FacebookAnswer turns "fb-ada" into the access token that the sign-in screen returns.
        answerFacebook(settings, "fb-ada");
        assertEquals("Linked", ((TextView) settings.findViewById(R.id.connection_info_facebook)).getText().toString());
        assertTrue(providers(user).contains("facebook.com"));

        // A fresh settings screen must read the link from the user, not from the first screen's
        // state.
        ProfileSettingsActivity reopened = start(ProfileSettingsActivity.class);
        assertEquals("Linked", ((TextView) reopened.findViewById(R.id.connection_info_facebook)).getText().toString());
    }

    @Test
    public void facebookAccountOfAnotherUserIsNotLinked() {
        // Links the Facebook identity with token "fb-bob" to the first account; settling lets the
        // link finish before the second account signs in.
        account("bob@example.com", "secret1", "bob").linkWithCredential(FacebookAuthProvider.getCredential("fb-bob"));
        TestApp.settle();
        FirebaseUser ada = account("ada@example.com", "secret1", "ada");
        ProfileSettingsActivity settings = start(ProfileSettingsActivity.class);
        // Same token as above, so this identity already belongs to the first account and must not
        // be added to the second.
        answerFacebook(settings, "fb-bob");
        assertEquals("Account Linked to another account",
                ((TextView) settings.findViewById(R.id.connection_info_facebook)).getText().toString());
        assertFalse(providers(ada).contains("facebook.com"));
    }

    @Test
    public void signOutReturnsToTheSignInChooser() {
        String ada = account("ada@example.com", "secret1", "ada").getUid();
        // Home is started first, so it is the screen that must react to signing out.
        home_activity home = start(home_activity.class);
        assertNull(shadowOf(home).getNextStartedActivity());
        ProfileSettingsActivity settings = start(ProfileSettingsActivity.class);
        click(settings, R.id.sign_out_btn);
        TestApp.settle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The chooser is started by home, not by settings.
        assertEquals(LoginChooserActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // someone else signs in: a later change to the first user's document no longer reaches the app
        String bea = account("bea@example.com", "secret2", "bea").getUid();
        // cUser follows the newly signed-in user.
        assertEquals(bea, home_activity.cUser.getId());
        // A write to the first user's document must leave cUser on the second user.
        FirebaseFirestore.getInstance().collection("users").document(ada)
                .set(Collections.singletonMap("username", "ada_l"), SetOptions.merge());
        TestApp.settle();
        assertEquals(bea, home_activity.cUser.getId());
    }

    @Test
    public void editProfileSavesNamesUsernameAndPhoto() throws Exception {
        String uid = account("ada@example.com", "secret1", "ada").getUid();
        EditProfileActivity edit = openEditProfile();
        assertEquals("ada", ((EditText) edit.findViewById(R.id.input_username)).getText().toString());
        type(edit, R.id.input_firstname, "Grace");
        type(edit, R.id.input_lastname, "Hopper");
        type(edit, R.id.input_username, "grace_h");
        // Denied, so the image click asks for the camera permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        click(edit, R.id.profile_image);
        ShadowActivity.PermissionsRequest asked = shadowOf(edit).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Robolectric records the request but never answers it, so the denial is delivered here;
        // picking a picture must still work after it.
        edit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        pick(edit, picture());
        click(edit, R.id.btn_save);
        // One settle must be enough for the document, the photo and the toast.
        TestApp.settle();

        Map<String, Object> doc = userDoc(uid);
        assertEquals("Grace", doc.get("firstName"));
        assertEquals("Hopper", doc.get("lastName"));
        assertEquals("grace_h", doc.get("username"));
        assertTrue(profilePicture(uid).isFile());
        assertEquals("Saved Data", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void editProfileRefusesATakenOrMalformedUsername() {
        String uid = account("ada@example.com", "secret1", "ada").getUid();
        // A "usernames" document whose id is the username and whose uid is another user's marks
        // that name as taken.
        FirebaseFirestore.getInstance().collection("usernames").document("taken")
                .set(Collections.singletonMap("uid", "someone-else"));
        EditProfileActivity edit = openEditProfile();
        type(edit, R.id.input_username, "taken");
        click(edit, R.id.btn_save);
        TestApp.settle();
        assertEquals("Username Is already taken", ShadowToast.getTextOfLatestToast());

        // The space and "!" fail the format check before any lookup: the field shows an error, the
        // document keeps "ada" and the screen stays open.
        type(edit, R.id.input_username, "not valid!");
        click(edit, R.id.btn_save);
        TestApp.settle();
        assertNotNull(((EditText) edit.findViewById(R.id.input_username)).getError());
        assertEquals("ada", userDoc(uid).get("username"));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void editProfileWithoutAUsernameRefusesATakenOne() {
        // An account with no username yet must still get the taken check.
        account("ada@example.com", "secret1", null);
        FirebaseFirestore.getInstance().collection("usernames").document("taken")
                .set(Collections.singletonMap("uid", "someone-else"));
        EditProfileActivity edit = openEditProfile();
        type(edit, R.id.input_username, "taken");
        click(edit, R.id.btn_save);
        // No settle before this check, so the toast must already be shown when the click returns.
        assertEquals("Username Is already taken", ShadowToast.getTextOfLatestToast());
    }

    /** The video picker opened before the stored promo's address arrived answers after it did. */
    @Test
    public void videoPickedOverTheStoredPromoIsShown() throws Exception {
        String uid = account("ada@example.com", "secret1", "ada").getUid();
        // Stores a banner file, so home and the editor have a stored promo to load.
        FirebaseStorage.getInstance().getReference().child("users/" + uid + "/profileBanner")
                .putFile(picture(), new StorageMetadata.Builder().build());
        start(home_activity.class);
        // Only created, not started, so the picker opens before the stored promo's address has
        // arrived.
        ActivityController<EditProfileActivity> controller = Robolectric.buildActivity(EditProfileActivity.class).create();
        EditProfileActivity edit = controller.get();
        edit.findViewById(R.id.promo_placeholder).performClick();
        controller.start().resume().visible();
        // Lets the stored promo's address arrive before the picked video is answered.
        TestApp.settle();
        Uri video = Uri.parse("content://media/external/video/media/7");
        pick(edit, video);
        // The picked video, not the stored one, must end up in the player.
        assertEquals(video.toString(), shadowOf((VideoView) edit.findViewById(R.id.promoVideoView)).getVideoURIString());
    }

    @Test
    public void settingsOpenNotificationsPoliciesAndReportAbuse() {
        account("ada@example.com", "secret1", "ada");
        ProfileSettingsActivity settings = start(ProfileSettingsActivity.class);
        click(settings, R.id.edit_notifications_btn);
        Intent notifications = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        // Targets this app's own notification settings.
        assertEquals("com.zenvozo.android", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        withText(settings, "Privacy policy").performClick();
        follow(settings, PrivacyPolicyActivity.class);
        withText(settings, "Terms of service").performClick();
        follow(settings, TermsServiceActivity.class);
        withText(settings, "Add bank account").performClick();
        AddBankAccountActivity bank = follow(settings, AddBankAccountActivity.class);
        withText(bank, "Stripe privacy policy").performClick();
        StripePrivacyPolicyActivity stripe = follow(bank, StripePrivacyPolicyActivity.class);
        assertEquals("https://stripe.com/us/privacy",
                shadowOf((WebView) stripe.findViewById(R.id.wv_privacy_policy)).getLastLoadedUrl());

        // Reporting needs an item; from settings there is none, and the page says so and closes.
        withText(settings, "Report abuse").performClick();
        ReportAbuseActivity report = follow(settings, ReportAbuseActivity.class);
        assertEquals("Need to select item to report", ShadowToast.getTextOfLatestToast());
        assertTrue(report.isFinishing());
    }

    private static Intent signupIntent() {
        // The extras the details step reads for the account it creates.
        return new Intent(RuntimeEnvironment.getApplication(), SignupActivity.class)
                .putExtra("email", "grace@example.com").putExtra("password", "secret1");
    }

    /** Home loads the signed-in user; settings' Edit profile opens the editor for them. */
    private static EditProfileActivity openEditProfile() {
        // Home loads the signed-in user before settings opens the editor for them.
        start(home_activity.class);
        ProfileSettingsActivity settings = start(ProfileSettingsActivity.class);
        click(settings, R.id.edit_profile_btn);
        return follow(settings, EditProfileActivity.class);
    }

    /** The policy page's Accept, handed back to the sign-up screen that opened it. */
    private static void answerPolicy(SignupActivity details, Activity page) {
        withText(page, "Accept").performClick();
        // Accept closes the page; its result code and data are read from its shadow below.
        assertTrue(page.isFinishing());
        // Consumes the record of the page opened for a result; its intent carries the request code
        // receiveResult matches.
        Intent opened = shadowOf(details).getNextStartedActivityForResult().intent;
        shadowOf(details).receiveResult(opened, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // Lets the details screen apply the result, ticking the box.
        TestApp.settle();
    }

    /** Taps Link Facebook and hands back Facebook's answer for the account with this token. */
    private static void answerFacebook(ProfileSettingsActivity settings, String token) {
        click(settings, R.id.link_facebook_btn);
        Intent facebook = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The link button must open the Facebook SDK's sign-in activity.
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        shadowOf(settings).receiveResult(facebook, Activity.RESULT_OK, FacebookAnswer.signedIn(facebook, token));
        TestApp.settle();
        // Two settles give a full second of looper time for the sign-in result and the link that
        // follows it.
        TestApp.settle();
    }

    /**
     * Provider ids, such as "facebook.com" once Facebook is linked.
     */
    private static java.util.List<String> providers(FirebaseUser user) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (UserInfo info : user.getProviderData()) {
            ids.add(info.getProviderId());
        }
        return ids;
    }

    private static java.io.File profilePicture(String uid) {
        // Same path the profile photo tests expect: users/<uid>/profilePicture.
        return FirebaseStorage.getInstance().getReference().child("users/" + uid + "/profilePicture").storedFile();
    }
}
