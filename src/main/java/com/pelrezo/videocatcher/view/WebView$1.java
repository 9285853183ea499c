package com.pelrezo.videocatcher.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

class WebView$1 implements GestureDetector.OnGestureListener {
    final WebView webView;

    WebView$1(WebView webview) {
        webView = webview;
    }
    public void onShowPress(MotionEvent e) {
    }
    /**
     * A long press calls onLongClick directly, so the listener gets the hit-test result without a
     * registered OnLongClickListener.
     */
    public void onLongPress(MotionEvent e) {
        webView.onLongClick(webView);
    }

    /**
     * Returns false for every gesture, so detection never consumes events.
     */
    public boolean onDown(MotionEvent e) {
        return (false);
    }
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return (false);
    }
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return (false);
    }
    public boolean onSingleTapUp(MotionEvent e) {
        return (false);
    }
}
