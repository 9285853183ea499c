package com.pelrezo.videocatcher.view;

import android.webkit.WebViewClient;

class WebView$3 extends WebViewClient {
    final OnWebViewLoadListener callback;

    WebView$3(WebView webview, OnWebViewLoadListener onwebviewloadlistener) {
        webView = webview;
        callback = onwebviewloadlistener;
    }
    public void onPageFinished(android.webkit.WebView view, String url) {
        // The client is removed first so this callback fires once, then the view is destroyed
        // after notifying the caller.
        webView.setWebViewClient(null);
        if (callback != null) {
            callback.onPageLoaded(webView);
        }
        WebView.destroyWebView(webView);
    }
    final WebView webView;
}
