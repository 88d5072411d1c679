/*
 * Stand-in for com.twitter.sdk.android:twitter-core (not served): Twitter, the SDK's set-up
 * entry point. Twitter sign-in cannot be had here; initialize only records the configuration
 * (the application context and, when the app defines them as string resources, its consumer key
 * and secret).
 */
package com.twitter.sdk.android.core;

import android.content.Context;
import android.util.Log;

public class Twitter {

    private static final String TAG = "Twitter";
    private static final String CONSUMER_KEY_NAME = "com.twitter.sdk.android.CONSUMER_KEY";
    private static final String CONSUMER_SECRET_NAME = "com.twitter.sdk.android.CONSUMER_SECRET";

    private static volatile Twitter instance;

    private final Context context;
    private final String consumerKey;
    private final String consumerSecret;

    private Twitter(Context context, String consumerKey, String consumerSecret) {
        this.context = context;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    /**
     * Records the SDK configuration for this application. Later calls replace the earlier one.
     */
    public static void initialize(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String key = readString(appContext, CONSUMER_KEY_NAME);
        String secret = readString(appContext, CONSUMER_SECRET_NAME);
        instance = new Twitter(appContext, key, secret);
        Log.d(TAG, "Twitter initialized; consumer key " + (key != null ? "present" : "not set")
                + "; sign-in is not available on this device");
    }

    private static String readString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : null;
    }
}
