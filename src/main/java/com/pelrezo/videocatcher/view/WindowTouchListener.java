package com.pelrezo.videocatcher.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch outside the balloon closes it and goes on to what is under it.
 */
class WindowTouchListener implements View.OnTouchListener {

    final PopupBalloon balloon;

    WindowTouchListener(PopupBalloon balloon) {
        this.balloon = balloon;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only touches outside the balloon's window close it.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            balloon.dismiss();
        }
        // Returning false leaves the touch unconsumed.
        return false;
    }
}
