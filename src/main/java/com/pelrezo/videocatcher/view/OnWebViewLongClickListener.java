/*
 * Long-press callback given the WebView and the platform hit-test result.
 */
package com.pelrezo.videocatcher.view;

public interface OnWebViewLongClickListener {
  public void onLongClick(WebView view, android.webkit.WebView.HitTestResult result);
}
