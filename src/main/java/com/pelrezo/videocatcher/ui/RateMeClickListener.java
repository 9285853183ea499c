/*
 * Handles the three rating buttons. Negative and positive stop the screen from showing again and
 * close it, positive also opens the store page for this app's package, and neutral only closes it.
 */
package com.pelrezo.videocatcher.ui;

import android.content.Intent;
import android.view.View;

import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.util.DialogBuilder;

import java.lang.ref.WeakReference;

class RateMeClickListener
    implements View.OnClickListener
{

    /**
     * Held weakly so the listener does not keep the activity alive; a click after the activity is
     * collected does nothing.
     */
    private WeakReference<RateMeActivity> activityRef;
    
    RateMeClickListener(RateMeActivity activity) {
        activityRef = new WeakReference<RateMeActivity>(activity);
    }

    @Override
    public void onClick(View v) {
        RateMeActivity activity = activityRef.get();
        if (activity == null) return;
        
        switch(v.getId()) {
        case R.id.button_negative:
            RateMeActivity.neverShowAgain();
            activity.finish();
            break;
        case R.id.button_neutral:
            activity.finish();
            break;
        case R.id.button_positive:
            RateMeActivity.neverShowAgain();
            Intent marketIntent = DialogBuilder.storeViewIntent(activity, activity.getPackageName());
            activity.startActivity(marketIntent);
            activity.finish();
            break;
        }
    }

}
