/*
 * Stand-in for MoPub's conversion tracker (ads are not rebuilt): it reports nothing.
 */
package com.mopub.mobileads;

import android.content.Context;

public class MoPubConversionTracker {

    public void reportAppOpen(Context context) {
    }
}
