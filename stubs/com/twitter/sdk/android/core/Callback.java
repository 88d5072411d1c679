/*
 * Stand-in for com.twitter.sdk.android:twitter-core (not served): Callback, told the outcome of a
 * Twitter request such as sign-in.
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
