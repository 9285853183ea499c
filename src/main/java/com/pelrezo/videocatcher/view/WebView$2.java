package com.pelrezo.videocatcher.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class WebView$2 implements View.OnTouchListener {
    final GestureDetector detector;

    WebView$2(WebView webview, GestureDetector gesturedetector) {
        webView = webview;
        detector = gesturedetector;
    }
    public boolean onTouch(View view, MotionEvent event) {
        // Focus is requested on each touch so key events reach this view.
        if (!view.hasFocus()) {
            view.requestFocus();
        }
        detector.onTouchEvent(event);
        // Returns false when no outside listener is set, leaving the event to the view.
        return ((webView.touchListener == null) ? false : webView.touchListener.onTouch(view, event));
    }
    final WebView webView;
}
