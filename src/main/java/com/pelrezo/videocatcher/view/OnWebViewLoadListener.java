/*
 * Callback receiving the app's WebView when a page is reported loaded.
 */
package com.pelrezo.videocatcher.view;

public interface OnWebViewLoadListener {
  public void onPageLoaded(WebView view);
}
