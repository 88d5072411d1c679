/*
 * Stand-in for com.twitter.sdk.android:twitter-core (not served): Result, the value handed to
 * Callback.success.
 */
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
