/*
 * Opens a full-screen WebView titled and addressed from the launching intent, so the caller must
 * supply both extras before starting it.
 */
package com.fenranix.auth.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a page of the member terms: the title and URL the intent carries.
 */
public class MemberArticleActivity extends Activity {
    public static final String EXTRA_TITLE = "extra_title";
    public static final String INTENT_URL = "INTENT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        WebView webView = new WebView(this);
        // A plain WebViewClient keeps link taps inside this WebView instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(INTENT_URL));
    }
}
