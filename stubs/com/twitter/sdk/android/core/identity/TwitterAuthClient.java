/*
 * Stand-in for com.twitter.sdk.android:twitter-core (not served): TwitterAuthClient, Twitter
 * sign-in. The sign-in service cannot be had on this device, so authorize() reports failure
 * through the callback with a TwitterException saying so; no sign-in activity is ever started,
 * so onActivityResult has no result of its own to deliver.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    private static final String TAG = "TwitterAuthClient";
    /** Request code the Twitter SDK uses for its sign-in activity. */
    private static final int TWITTER_REQUEST_CODE = 140;

    public TwitterAuthClient() {
    }

    /**
     * Reports at once, through callback.failure, that Twitter sign-in is not available.
     */
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Callback must not be null.");
        }
        // Fails synchronously, before authorize returns; the SDK would start a sign-in activity
        // instead.
        callback.failure(new TwitterException("Twitter sign-in is not available on this device"));
    }

    /**
     * Takes the activity result meant for a Twitter sign-in. None is ever started here, so any
     * result with Twitter's request code is stray and is only logged; others are not ours.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TWITTER_REQUEST_CODE) {
            Log.w(TAG, "Ignoring result " + resultCode + ": no Twitter sign-in was started");
        }
    }
}
