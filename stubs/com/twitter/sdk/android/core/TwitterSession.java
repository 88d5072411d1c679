/*
 * Stand-in for com.twitter.sdk.android:twitter-core (not served): TwitterSession, a signed-in
 * Twitter user's session.
 */
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final TwitterAuthToken authToken;
    private final long userId;
    private final String userName;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    @Override
    public String toString() {
        // The token itself is left out of logs.
        return "TwitterSession{userId=" + userId + ", userName=" + userName + "}";
    }
}
