package com.pelrezo.videocatcher.view;

import android.graphics.Bitmap;

/**
 * Listens to tab related events
 * 
 */
public interface TabEventListener {

    /**
     * Called when the webview received a page title
     * 
     * @param t
     *            The tab it belongs to
     * @param title
     *            The page title
     */
    void onTitleReceived(Tab t, String title);

    /**
     * Called when the webview received an icon or the default favicon is set
     * 
     * @param t
     *            The tab it belongs to
     * @param favicon
     *            The icon
     */
    void onFaviconReceived(Tab t, Bitmap favicon);

}
