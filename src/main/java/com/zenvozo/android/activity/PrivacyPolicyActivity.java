/*
 * Shows the privacy policy page in a WebView with a spinner during loads and returns the user's
 * choice to the caller. Both buttons finish with RESULT_OK; the boolean extra "data" is true for
 * accept and false for back, so callers must read the extra, not the result code.
 */
package com.zenvozo.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zenvozo.android.R;

public class PrivacyPolicyActivity extends AppCompatActivity {
    private WebView mWebView;
    private ProgressBar mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        mLoading = findViewById(R.id.pb_loading);
        mWebView = findViewById(R.id.wv_privacy_policy);
        mWebView.loadUrl("https://www.blurapp-site.example/privacy-policy/");
        mWebView.setWebViewClient(new WebViewClient() {
            // Every followed link loads in this same WebView instead of being handed to another
            // app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mLoading.setVisibility(View.GONE);
            }

            // Errors hide the spinner as well, so it does not stay visible after a failed load.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mLoading.setVisibility(View.GONE);
            }
        });
    }

    public void back(View view) {
        Intent intent = new Intent();
        intent.putExtra("data", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void accept(View view) {
        Intent intent = new Intent();
        intent.putExtra("data", true);
        setResult(RESULT_OK, intent);
        finish();
    }
}
