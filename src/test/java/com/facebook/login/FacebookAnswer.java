package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

/**
 * What Facebook's sign-in screen hands back (its servers can't be had here): the request the app
 * started FacebookActivity with, answered with an access token for one Facebook account.
 */
public final class FacebookAnswer {
    private FacebookAnswer() {
    }

    public static Intent signedIn(Intent facebookActivityIntent, String token) {
        // The login request travels in a bundle under REQUEST_KEY, and the token result must come
        // back under RESULT_KEY.
        LoginClient.Request request = facebookActivityIntent.getBundleExtra(LoginFragment.REQUEST_KEY)
                .getParcelable(LoginFragment.EXTRA_REQUEST);
        // The user id is derived from the token, so the same token always names the same Facebook
        // account.
        AccessToken accessToken = new AccessToken(token, request.getApplicationId(), "fb-" + token,
                request.getPermissions(), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, accessToken));
    }
}
