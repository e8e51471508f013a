package com.renvatro.android.smartpanicsNG.features.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView set up for the server's pages: JavaScript on, and links open in the same view.
 */
public class WebViewBase {

    private final WebView webView;

    public WebViewBase(WebView webView) {
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }
}
