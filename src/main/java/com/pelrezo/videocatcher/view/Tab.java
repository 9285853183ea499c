package com.pelrezo.videocatcher.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.browser.TabManager;
import com.pelrezo.videocatcher.preferences.DownloadPrefs;
import com.pelrezo.videocatcher.ui.BaseFragment;

import java.lang.ref.WeakReference;

/**
 * One browser tab: its navbar above its web view.
 */
public class Tab extends LinearLayout implements TabManager {

    public static final FrameLayout.LayoutParams FILL_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Sent in desktop mode in place of the usual user agent.
     */
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0 Safari/537.36";

    final Context context;
    WeakReference<BaseFragment> controller;
    TabEventListener eventListener;
    Bitmap favicon;
    boolean faviconSet;
    boolean loading;
    NavBar navBar;
    WebSettings preferences;
    TabPreview preview;
    WebView webView;

    private boolean desktopMode;
    private boolean popupsBlocked;
    /** Kept here because the preferences hold their listeners weakly. */
    private final TabPreferenceListener preferenceListener = new TabPreferenceListener(this);

    public Tab(Context context) {
        super(context);
        this.context = context;
        setOrientation(VERTICAL);
        navBar = new NavBar(context);
        addView(navBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        FrameLayout frame = new FrameLayout(context);
        webView = new WebView(context);
        frame.addView(webView, FILL_PARAMS);
        // Height 0 with weight 1 gives the web view frame all the height below the navbar.
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // Bound after both views are added.
        navBar.bindTab(context, this);

        preferences = webView.getSettings();
        // With this on, pages that open a new window go to the chrome client's onCreateWindow
        // instead of loading in this view.
        preferences.setSupportMultipleWindows(true);
        DownloadPrefs.apply(preferences);
        // Popups start allowed. Must come after preferences is set, since setPopups writes to it.
        setPopups(true);
        // Stays registered until destroy unregisters it.
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(preferenceListener);
        webView.setWebViewClient(new TabWebViewClient(this));
        webView.setWebChromeClient(new TabChromeClient(this));
    }

    public WebView getWebView() {
        return webView;
    }

    public void setController(BaseFragment controller) {
        this.controller = new WeakReference<BaseFragment>(controller);
        this.eventListener = controller;
    }

    /**
     * The web view is destroyed once it has loaded about:blank, after callback.
     */
    public void destroy(OnWebViewLoadListener callback) {
        // Unregistered first, so preference changes no longer reach a closing tab.
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        if (preview != null) {
            preview.destroyTab(null);
            preview = null;
        }
        webView.loadAboutBlank(callback);
    }

    public void pause() {
        webView.pauseWebView();
    }

    public void resume() {
        webView.resumeWebView();
    }

    public void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void stopLoading() {
        webView.stopLoading();
        // Also resets the navbar's refresh state, which stopping the web view alone does not.
        navBar.stopRefresh();
    }

    public void setProgress(int progress) {
        navBar.setProgress(progress);
    }

    public String getUserAgentString() {
        return preferences.getUserAgentString();
    }

    public boolean isDesktopMode() {
        return desktopMode;
    }

    public void setDesktopMode(boolean desktopMode) {
        this.desktopMode = desktopMode;
        preferences.setUseWideViewPort(desktopMode);
        preferences.setLoadWithOverviewMode(desktopMode);
        // Leaving desktop mode sets the user agent from DownloadPrefs, not the one in use before.
        preferences.setUserAgentString(desktopMode ? DESKTOP_USER_AGENT : DownloadPrefs.getUserAgent());
    }

    public boolean isPopupsBlocked() {
        return popupsBlocked;
    }

    public void setPopups(boolean allowed) {
        // The flag and the web view setting change together, so isPopupsBlocked matches what the
        // web view does.
        popupsBlocked = !allowed;
        preferences.setJavaScriptCanOpenWindowsAutomatically(allowed);
    }

    @Override
    public String getUrl() {
        return webView.getUrl();
    }

    @Override
    public String getTitle() {
        return webView.getTitle();
    }

    /**
     * The page's icon, or the default one.
     */
    @Override
    public Bitmap getFavicon() {
        // With no page icon, each call decodes a new bitmap from resources.
        return favicon != null ? favicon : BitmapFactory.decodeResource(getResources(), R.drawable.ic_favicon_default);
    }
}
