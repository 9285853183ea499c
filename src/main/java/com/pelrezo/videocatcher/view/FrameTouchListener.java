package com.pelrezo.videocatcher.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * A tap on the balloon goes to its touch listener, or else closes it.
 */
class FrameTouchListener implements View.OnTouchListener {

    final PopupBalloon balloon;

    FrameTouchListener(PopupBalloon balloon) {
        this.balloon = balloon;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Decided on ACTION_DOWN and kept for the rest of the gesture.
            balloon.touchConsumed = balloon.touchListener != null && balloon.touchListener.onTouch(v, event);
        } else if (event.getAction() == MotionEvent.ACTION_UP && !balloon.touchConsumed) {
            balloon.dismiss();
        }
        // Always true, so the frame keeps getting the gesture up to ACTION_UP.
        return true;
    }
}
