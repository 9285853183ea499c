package com.pelrezo.videocatcher.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds a page's full-screen video over the whole window; back leaves full screen.
 */
class FullscreenContainer extends FrameLayout {

    final TabChromeClient chromeClient;

    FullscreenContainer(Activity activity, TabChromeClient chromeClient) {
        super(activity);
        this.chromeClient = chromeClient;
        setBackgroundColor(Color.BLACK);
        // Needed so requestFocus works in touch mode, letting the back key reach this view.
        setFocusableInTouchMode(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Takes focus once attached, so key events come here.
        requestFocus();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Takes every touch, so nothing reaches the views underneath.
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Leaves full screen only on release. The press is also consumed, so back is not
            // handled twice.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                chromeClient.onHideCustomView();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
