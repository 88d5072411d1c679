/*
 * Displays a privacy policy page from a fixed URL in a WebView, with a progress bar that is
 * visible while a page loads, and returns the user's choice to the calling activity. The back and
 * accept handlers both finish with RESULT_OK and differ only in the boolean "data" extra, false or
 * true.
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

public class StripePrivacyPolicyActivity extends AppCompatActivity{

    private WebView mWebView;
    private ProgressBar mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stripe_privacy_policy);

        mLoading = findViewById(R.id.pb_loading);

        mWebView = findViewById(R.id.wv_privacy_policy);
        mWebView.loadUrl("https://stripe.com/us/privacy");


        mWebView.setWebViewClient(new WebViewClient(){

            // Loading each requested URL in this same view and returning true keeps followed links
            // inside the WebView instead of handing them to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // show the loading indicator until the page is done loading
                mLoading.setVisibility(View.VISIBLE);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // hide the loading indicator once the page is done loading.
                mLoading.setVisibility(View.GONE);
            }

            // Hiding the bar here as well keeps it from staying visible after a load that fails.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // hide the loading indicator on error
                mLoading.setVisibility(View.GONE);
            }
        });


    }

    /**
     * The caller must read the "data" extra to tell declining from accepting, because both report
     * RESULT_OK.
     */
    public void back (View v){
        Intent intent = new Intent();
        intent.putExtra("data",false);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void accept(View v) {
        Intent intent = new Intent();
        intent.putExtra("data",true);
        setResult(RESULT_OK, intent);
        finish();
    }


}
