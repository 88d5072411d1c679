/*
 * Runs the app's main screen. A bottom navigation bar swaps the feed, cash, activity and
 * own-profile fragments into one container, and its post tab opens a separate chooser activity
 * instead. An auth listener set in onCreate reacts to the signed-in user: it opens login when
 * nobody is signed in, and otherwise registers a push token, starts the unread badge and may show
 * a first-post tooltip. Search intents and shared post links push fragments onto the back stack,
 * and every back stack change updates the up arrow and the toolbar logo. onActivityResult sends
 * login results to the credential-save flow, new-post results to the tooltip and card scans to
 * saveCard.
 */
package com.zenvozo.android.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.github.florent37.viewtooltip.ViewTooltip;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zenvozo.android.R;
import com.zenvozo.android.fragment.ActivityFragment;
import com.zenvozo.android.fragment.BlankFragment;
import com.zenvozo.android.fragment.CashFragment;
import com.zenvozo.android.fragment.DetailPosts;
import com.zenvozo.android.fragment.Feed;
import com.zenvozo.android.fragment.OwnProfile;
import com.zenvozo.android.fragment.search.SearchQueryFragment;
import com.zenvozo.android.models.activity.Activity;
import com.zenvozo.android.models.activity.NotificationsReadAmountListener;
import com.zenvozo.android.models.post.Post;
import com.zenvozo.android.models.post.PostType;
import com.zenvozo.android.models.user.Purchase;
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.util.onSucFail;
import com.stripe.android.model.Card;

import io.card.payment.CardType;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.List;

public class home_activity
        extends AppCompatActivity
        implements BlankFragment.OnFragmentInteractionListener,
        OwnProfile.OnFragmentInteractionListener, Feed.OnFragmentInteractionListener, SearchQueryFragment.OnFragmentInteractionListener {
    /**
     * Static, so every instance and getcUser read the same user. The auth listener's success
     * callback sets it, even when that callback receives null.
     */
    public static User cUser;
    /**
     * Request code for the login chooser; onActivityResult uses it to build a credential to save.
     */
    private static final int REQUEST_LOGIN = 0;
    /**
     * Request code whose result carries a card.io scan, which goes to getCardData.
     */
    private static final int CARD_SCAN_REQUEST_CODE = 200;
    /**
     * Request code for the system prompt started when a credential save needs the user's decision;
     * its result lands in onActivityResult's first switch.
     */
    private static final int RC_SAVE = 983;
    /**
     * Index of the tab fragment last chosen: 0 is the feed, 1 cash, 2 activity and 3 own profile.
     * It is static, so it outlives a single instance.
     */
    private static int selectedFragment;

    /**
     * Holds the listener returned by User.currentUserListener; onStop clears this reference.
     */
    private FirebaseAuth.AuthStateListener authStateListener;
    /** The unread-badge listener of the signed-in user; the next one, or onDestroy, removes it. */
    private ListenerRegistration readAmountRegistration;
    private Menu menu;

    private static final String TAG = "Home Navigation Ac";
    private TextView mTextMessage;
    BottomNavigationView navigation;

    public User getcUser() {
        return cUser;
    }

    /**
     * Created in onCreate and used by requestSaveCredentials to save login credentials.
     */
    private CredentialsClient mCredentialsClient;
    private Toolbar actionBar;
    private View inputSearch;

    private TextView dot;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = item -> {
        // Popping with a null name and the inclusive flag clears every back stack entry, so search
        // results or an opened post do not stay above the newly chosen tab.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Shown for every tab; changeFragment hides it again only for the feed.
        showAppLogo();

        switch (item.getItemId()) {
            case R.id.navigation_home:
                changeFragment(selectedFragment = 0);
                return true;
            case R.id.navigation_stats:
                changeFragment(selectedFragment = 2);
                return true;
            // The post tab opens an activity instead of a fragment. Breaking out to return false
            // keeps the previous tab shown as selected, per BottomNavigationView's listener
            // contract.
            case R.id.navigation_post:
                Intent createPostIntent = new Intent(getApplicationContext(), NewPostChooserActivity.class);
                startActivityForResult(createPostIntent, NewPostChooserActivity.REQUEST_NEW_POST);
                break;
            case R.id.navigation_cash:
                changeFragment(selectedFragment = 1);
                return true;
            case R.id.navigation_profile:
                changeFragment(selectedFragment = 3);
                return true;
        }
        return false;
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the badge listener so it no longer updates views of a destroyed activity.
        if (readAmountRegistration != null) readAmountRegistration.remove();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent calls return this intent rather than
        // the one that first started the activity.
        setIntent(intent);
        handleIntent(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_activity);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        mTextMessage = findViewById(R.id.message);
        navigation = findViewById(R.id.navigation);
        // Must be set before setSelectedItemId below, so that choosing the home item runs this
        // listener and loads the feed.
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        mCredentialsClient = Credentials.getClient(this);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        navigation.setSelectedItemId(R.id.navigation_home);
        // Runs after the home tab is chosen, so a search intent's results go over the Feed
        // instead of being popped by the tab change. Dynamic link results arrive later through
        // listeners bound to this activity.
        handleIntent(getIntent());

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar's navigation icon routes through onBackPressed, which pops the top back
        // stack entry.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Runs on every push or pop. The up arrow shows only while at least one entry exists, for
        // example after a search or an opened post, and goes away when the count returns to 0.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            FragmentManager manager = getSupportFragmentManager();

            showAppLogo();
            if (getSupportActionBar() != null) {
                if (manager.getBackStackEntryCount() > 0) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                } else {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            }
        });
        // Failure reacts only to NoUserSignedInException, by opening the login chooser; other
        // exceptions are ignored. For a non-null user, success sets up push token registration,
        // the unread badge and the first-post tooltip, then stores the user in the static field.
        authStateListener = User.currentUserListener(new onSucFail<User, Exception>() {
            @Override
            public void Failure(Exception e) {
                if (e instanceof User.NoUserSignedInException) {
                    Log.d(TAG, "Failed loading Current User", e);
                    Intent intent = new Intent(getApplicationContext(), LoginChooserActivity.class);
                    startActivityForResult(intent, REQUEST_LOGIN);
                }
            }

            @Override
            public void Success(User cUser) {
                if (cUser != null) {
                    // Fetches this device's Firebase instance id token asynchronously and
                    // registers it under the user's id so notifications can reach the device; both
                    // outcomes are only logged.
                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceIdResult -> {
                        Activity.registerToReceiveNotifications(cUser.getId(), instanceIdResult.getToken(), new onSucFail<Void, Exception>() {
                            @Override
                            public void Failure(Exception e) {
                                Log.d(TAG, "Unable to register notification token", e);
                            }

                            @Override
                            public void Success(Void aVoid) {
                                Log.d(TAG, "Registered Token: " + instanceIdResult.getToken());
                            }
                        });

                    });
                    checkForNotification(cUser);
                    showCreateNewPostTooltipIfNoPosts(cUser);
                }
                home_activity.cUser = cUser;
            }
        });
    }

    /**
     * Inflates a badge into the fourth item view of the bottom bar and keeps it in step with the
     * user's unread activity count through a live listener. Because attachToRoot is true, the
     * badge becomes a child of the item view, and its TextView is then found from there.
     */
    final void checkForNotification(User user) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) navigation.getChildAt(0);
        BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(3);
        LayoutInflater.from(this)
                .inflate(R.layout.bage_indicator, itemView, true);
        TextView indicator = itemView.findViewById(R.id.notifications_badge);

        NotificationsReadAmountListener listener = new NotificationsReadAmountListener() {
            @Override
            public void failure( Exception e) {
                Toast.makeText(home_activity.this, "Unable to get check notification", Toast.LENGTH_LONG).show();
                Log.e(TAG, "Unable to get activity feed", e);
            }

            @Override
            public void readAmountUpdated(Integer amount) {

                // 0 hides the badge. Exactly 100, the same number passed as the limit below, shows
                // "99+". Values from 1 to 99 show the number, so 7 shows "7". Values above 100
                // leave the badge unchanged.
                if (amount == 0) {
                    indicator.setVisibility(View.INVISIBLE);
                } else {
                    if (amount == 100) {
                        indicator.setVisibility(View.VISIBLE);
                        indicator.setText("99+");
                    } else {
                        if (amount <= 100) {
                            indicator.setVisibility(View.VISIBLE);
                            indicator.setText(String.valueOf(amount));
                        }
                    }
                }
            }
        };

        // Removing the old registration first keeps a single listener alive when the auth listener
        // reports a user more than once.
        if (readAmountRegistration != null) readAmountRegistration.remove();
        readAmountRegistration = Activity.getActivityFeedReadNotificationAmount(user.getId(), null, 100, listener);
    }

    private void doMySearch(String query) {
        Log.d(TAG, "Did a query Look:  " + query);
        // Search results go onto the back stack above the current tab.
        replaceFragment(SearchQueryFragment.query(query));
    }

    /**
     * Uses the fragment's class name as both tag and back stack name. If the manager already holds
     * a fragment with that tag, such as a SearchQueryFragment from an earlier search, nothing is
     * committed and the new fragment is dropped.
     */
    private void replaceFragment(Fragment fragment) {
        String backStateName = fragment.getClass().getName();
        FragmentManager manager = getSupportFragmentManager();
        boolean fragmentPopped = manager.findFragmentByTag(backStateName) != null; //fragment already in back stack
        if (!fragmentPopped) {
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.fragmentContainer, fragment, backStateName);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.addToBackStack(backStateName);
            ft.commit();
        }
    }

    // Opens shared post links and handles search intents
    private void handleIntent(Intent intent) {
        // For a link with path /posts/abc, the segments are "posts" and "abc", so DetailPosts
        // opens post abc over the current screen with a back stack entry. Other paths, and paths
        // with fewer than two segments, are ignored. A null result means the intent carried no
        // dynamic link.
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        if (pendingDynamicLinkData != null) {
                            List<String> path = pendingDynamicLinkData.getLink().getPathSegments();
                            if (path.size() > 1) {
                                if (path.get(0).equals("posts")) {
                                    String postID = path.get(1);
                                    getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, DetailPosts.openPost(postID)).addToBackStack(null).commit();
                                }
                            }
                        }

                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "getDynamicLink:onFailure", e);
                    }
                });
        String action = intent.getAction();
        // Calling equals on the constant also covers intents that have no action.
        if (Intent.ACTION_SEARCH.equals(action)) {
            doMySearch(intent.getStringExtra(SearchManager.QUERY));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each switch handles a single request code and they run one after another, so a result
        // matches at most one of them.
        switch (requestCode) {
            case RC_SAVE:
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this,
                            "Credentials saved successfully",
                            Toast.LENGTH_LONG).show();

                } else {
                    Log.d(TAG, "Save cancelled by user");
                }
                break;
        }
        switch (requestCode) {
            case NewPostChooserActivity.REQUEST_NEW_POST: {
                if (resultCode == RESULT_OK) {
                    // A successful new post means the first-post tooltip is no longer needed.
                    closeTooltip();
                }
                break;
            }
        }
        switch (requestCode) {
            case REQUEST_LOGIN: {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Log.d(TAG, data.toString());
                        // All three extras must be present. The email becomes the credential's id
                        // and the username its display name, and requestSaveCredentials then
                        // offers it for saving.
                        if (data.getStringExtra("email") != null && data.getStringExtra("password") != null && data.getStringExtra("username") != null) {
                            Credential credential = new Credential.Builder(data.getStringExtra("email"))
                                    .setName(data.getStringExtra("username"))
                                    .setPassword(data.getStringExtra("password"))
                                    .build();
                            requestSaveCredentials(credential);
                        }
                    }
                } else {
                    Log.d(TAG,"Save login failed");
                }
                break;
            }
        }
        if (requestCode == CARD_SCAN_REQUEST_CODE){
            // The extra check keeps getCardData from reading a scan result that the returned
            // intent does not contain.
            if ((data != null) && data.hasExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_RESULT)) {

                getCardData(data);
            }
        }
    }
    /**
     * Reads the card.io result and passes the full number, expiry, CVV and card type straight to
     * saveCard, then builds text from the redacted number, a valid expiry, the CVV length and the
     * postal code.
     */
    private void getCardData(Intent data) {
        CreditCard scanResult = data.getParcelableExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_RESULT);
        // Never log a raw card number. Avoid displaying it, but if necessary use getFormattedCardNumber()
        String resultDisplayStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";
        saveCard(scanResult.cardNumber, scanResult.expiryMonth, scanResult.expiryYear, scanResult.cvv, scanResult.getCardType());

        // The expiry is appended only when card.io judges it valid.
        if (scanResult.isExpiryValid()) {
            resultDisplayStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
        }

        if (scanResult.cvv != null) {
            // Never log or display a CVV
            resultDisplayStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
        }

        if (scanResult.postalCode != null) {
            resultDisplayStr += "Postal Code: " + scanResult.postalCode + "\n";
        }

    }
    /**
     * Replaces the container's fragment without a back stack entry, so back does not return to the
     * previous tab. Only index 0 hides the logo, and any index outside 0 to 3 throws
     * IllegalArgumentException.
     */
    private void changeFragment(int item) {
        selectedFragment = item;
        Fragment fragment;
        switch (selectedFragment) {
            case 0:
                hideAppLogo();
                fragment = new Feed();
                break;
            case 1:
                fragment = new CashFragment();
                break;
            case 2:
                fragment = new ActivityFragment();
                break;
            case 3:
                fragment = new OwnProfile();
                break;
            default:
                throw new IllegalArgumentException();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }

    /**
     * Prompts the user to save the given credential.
     */
    private void requestSaveCredentials(Credential credential) {
        // Completion goes to onResult, which may start the system resolution flow under RC_SAVE.
        mCredentialsClient.save(credential).addOnCompleteListener(
                task -> onResult(task));
    }

    /**
     * The first-post tooltip, kept so closeTooltip can dismiss it; null until one is shown.
     */
    private ViewTooltip.TooltipView tooltipView;
    private void closeTooltip() {
        if (tooltipView != null) tooltipView.close();
    }
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
    /**
     * Implements a fragment listener method, letting a hosted fragment hide the toolbar logo.
     */
    @Override
    public void hideAppLogo() {
        findViewById(R.id.toolbar_image).setVisibility(View.GONE);
    }

    @Override
    public void onClickSearch(View view) {
        // An empty query opens the search fragment with no terms, subject to replaceFragment's
        // duplicate-tag check.
        doMySearch("");
    }

    private void showAppLogo() {
        findViewById(R.id.toolbar_image).setVisibility(View.VISIBLE);
    }

    /**
     * Wraps the scanned values in a Stripe Card and attaches it to the id of the user held in the
     * static field, which the auth listener fills. Toasts report the outcome, and the success
     * toast names the card type.
     */
    private void saveCard(String number, int expMonth, int expYear, String cvv, CardType cardType){
        Card card = new Card(number, expMonth, expYear, cvv);
        Purchase.setCardToUser(this, getcUser().getId(), card, new onSucFail<Card, Exception>() {

            @Override
            public void Failure(Exception t) {
                Toast.makeText(home_activity.this, getString(R.string.card_error), Toast.LENGTH_SHORT).show();

            }

            @Override
            public void Success(Card result) {
                Toast.makeText(home_activity.this, getString(R.string.card_added, cardType.name), Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Callback when credentials save operation completes.
     *
     * @param task Task representing the operation.
     */
    public void onResult(@NonNull Task<Void> task) {
        // A successful save only confirms with a log line and a toast. For a
        // ResolvableApiException, the resolution is started under RC_SAVE and the user's answer
        // comes back through onActivityResult. Any other exception leaves the method with no
        // further step.
        if (task.isSuccessful()) {
            Log.d(TAG, "SAVE: OK");

            Toast.makeText(home_activity.this, "Credentials saved", Toast.LENGTH_SHORT).show();
        } else {
            Exception e = task.getException();
            if (e instanceof ResolvableApiException) {
                // Try to resolve the save request. This will prompt the user if
                // the credential is new.
                ResolvableApiException rae = (ResolvableApiException) e;
                try {
                    rae.startResolutionForResult(this, home_activity.RC_SAVE);
                } catch (IntentSender.SendIntentException exception) {
                    // Could not resolve the request
                    Log.e(TAG, "Failed to send resolution.", exception);
                }
            }
        }
    }

    /**
     * Shows a tooltip over the bottom bar pointing to the post tab when the user has no posts, and
     * does nothing while the activity is not resumed. It queries the user's audio, image, text and
     * video posts with a count argument of 1, and a null or empty result counts as having no
     * posts.
     */
    public void showCreateNewPostTooltipIfNoPosts(User user) {
        if (isActivityVisible()) {
            // Double-brace initialisation fills the list inside an anonymous ArrayList subclass.
            ArrayList<PostType.PostContentType> validTypes = new ArrayList<PostType.PostContentType>() {{
                add(PostType.PostContentType.AUDIO);
                add(PostType.PostContentType.IMAGE);
                add(PostType.PostContentType.TEXT);
                add(PostType.PostContentType.VIDEO);
            }};

            Post.getUsersPosts(user.getId(), null, 1, validTypes
                    , new onSucFail<List<Post>, Exception>() {
                        @Override
                        public void Failure(Exception t) {
                            Log.d(TAG, "Unable to tell if user has any posts", t);
                        }

                        @Override
                        public void Success(List<Post> result) {
                            boolean shouldShowNow = result == null || result.size() == 0;
                            if (shouldShowNow) {

                                // With click-to-hide and auto-hide both off, the tooltip stays up
                                // until closeTooltip closes it after a successful new post.
                                tooltipView = ViewTooltip.on(home_activity.this.navigation)
                                        .clickToHide(false)
                                        .autoHide(false, 90000)
                                        .align(ViewTooltip.ALIGN.CENTER)
                                        .position(ViewTooltip.Position.TOP)
                                        .text("Tap the + icon to create your first zenvozo photo")
                                        .textColor(Color.WHITE)
                                        .color(getResources().getColor(R.color.tooltip_bg))
                                        .corner(10)
                                        .arrowWidth(15)
                                        .arrowHeight(15)
                                        .distanceWithView(0)
                                        .show();
                            }
                        }
                    });
        }
    }

    /**
     * True between onResume and onPause; it keeps the tooltip from being shown while the screen is
     * in the background.
     */
    private boolean activityVisible;

    public boolean isActivityVisible() {
        return activityVisible;
    }

    public void activityResumed() {
        activityVisible = true;
    }

    public void activityPaused() {
        activityVisible = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the stored reference to the auth listener.
        authStateListener = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume so activityVisible tracks the resumed state.
        activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed();
    }
}
