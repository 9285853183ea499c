/*
 * Handles a Tab's navigation and page load events. shouldOverrideUrlLoading decides for each URL
 * whether the web view loads it or an app is started. URLs that resolve to an activity and do not
 * match ExternalUrlPatterns.URL_PATTERN go to that activity, and this app's own activities also
 * receive the page's cookies and user agent. Intent URIs that resolve to nothing but name a
 * package open a store search. Page start and finish drive the nav bar's refresh state, address
 * text, progress and favicon fallback, and authentication requests get a login dialog.
 */
package com.pelrezo.videocatcher.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.provider.Browser;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.util.DialogBuilder;
import com.pelrezo.videocatcher.util.ExternalUrlPatterns;

import java.net.URISyntaxException;

class TabWebViewClient extends WebViewClient {

    final Tab tab;

    TabWebViewClient(Tab tab) {
        this.tab = tab;
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {

        Intent intent = null;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException ex) {
            Log.w("Browser", "Bad URI " + url + ": " + ex.getMessage());
            // A URL that can't be parsed is left for the web view to load.
            return false;
        }
        // A selector would pick the component that is started; the page may not choose it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent.setSelector(null);
        }

        ResolveInfo matchingActivityWeCanStart = tab.context.getPackageManager().resolveActivity(intent, 0);
        if (matchingActivityWeCanStart != null) {

            // The BROWSABLE category is added and the component cleared, so only an activity
            // accepting browsable links is launched, never one named by the page.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            // URLs that match the pattern fall through to return false and load in the web view.
            if (!ExternalUrlPatterns.URL_PATTERN.matcher(url).matches()) {
                // The page's cookies and user agent go only to this app, whose save screen reads them.
                if (tab.context.getPackageName().equals(matchingActivityWeCanStart.activityInfo.packageName)) {
                    intent.setPackage(tab.context.getPackageName());
                    intent.putExtra("SLAVE_MODE", true);
                    intent.putExtra("COOKIES", CookieManager.getInstance().getCookie(url));
                    intent.putExtra("USER_AGENT", tab.getUserAgentString());
                }

                try {
                    tab.context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException ex) {
                    // we can fall back to a webview
                    return false;
                }
            }
        } else {

            String packagename = intent.getPackage();
            if (packagename != null) {
                Intent market = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://search?q=pname:" + packagename));
                market.addCategory(Intent.CATEGORY_BROWSABLE);
                market.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // false, falling back to the web view, when no store app takes it
                return DialogBuilder.tryStartActivity(tab.context, market);
            }
        }

        // Reached when the URL matches the pattern, or when nothing resolves and no package is
        // named; the web view then loads it.
        return false;
    }

    @Override
    public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler,
            SslError error) {
        // Every SSL error cancels the load, with no prompt.
        handler.cancel();
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        // A failed history update of any kind is swallowed, so it can't stop the rest of the
        // page-finish handling.
        try {
            Browser.updateVisitedHistory(tab.context.getContentResolver(), url, true);
        } catch (Throwable th) {
            /* ignore */
        }

        tab.navBar.stopRefresh();
        tab.loading = false;
        tab.setProgress(100);

        // If no favicon was received for this page, fall back to the default one
        if (!tab.faviconSet) {
            tab.favicon = null;

            if (tab.eventListener != null) {
                tab.eventListener.onFaviconReceived(tab, tab.getFavicon());
            }

            tab.navBar.setIcon(tab.getFavicon());
        }

        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        tab.navBar.startRefresh();
        tab.loading = true;
        // Reset for each page, so onPageFinished can tell whether onReceivedIcon came for this
        // load.
        tab.faviconSet = false;
        
        tab.setProgress(0);
        if (url.startsWith("content")) {
          tab.navBar.setUrl("");
        } else {
          tab.navBar.setUrl(url);
        }
        tab.navBar.urlInput.dismissDropDown();
        // Focus moves from the address field to the page, after its suggestion list is closed.
        tab.webView.requestFocus();

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedHttpAuthRequest(android.webkit.WebView view, HttpAuthHandler handler,
            String host, String realm) {
        LayoutInflater inflater = LayoutInflater.from(tab.context);
        // The layout is inflated with no parent; the OK listener keeps it to read the fields when
        // clicked.
        View dialogView = inflater.inflate(R.layout.dialog_login, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(tab.context).setTitle(host)
                .setView(dialogView).setMessage(realm).setPositiveButton(android.R.string.ok,
                        new HttpAuthOkListener(this, dialogView, handler));

        dialog.setNegativeButton(android.R.string.cancel, new HttpAuthCancelListener(this, handler));

        dialog.create().show();

    }

}
