package com.pelrezo.videocatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Receives the licence check's failure, with its message in EXTRA_TEXT.
 */
public abstract class LicenseReceiver extends BroadcastReceiver {

    /**
     * Sent and received only through LocalBroadcastManager, so it stays inside this process.
     */
    public static final String ACTION = "com.pelrezo.videocatcher.intent.action.LICENSE_FAILED";

    public void register(Context context) {
        // Only broadcasts sent through the local manager of this process reach the receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION));
    }

    public void unregister(Context context) {
        // Pairs with register; unregistering without a prior registration does nothing.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
