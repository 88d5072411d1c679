/*
 * Stand-in for com.twitter.sdk.android:twitter-core (not served): TwitterException, the error
 * handed to Callback.failure.
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String detailMessage) {
        super(detailMessage);
    }
}
