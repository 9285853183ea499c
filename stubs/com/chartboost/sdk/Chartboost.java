/*
 * Stand-in for the Chartboost SDK (ads are not rebuilt): its lifecycle calls do nothing.
 */
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost {

    private static final Chartboost instance = new Chartboost();

    public static Chartboost sharedChartboost() {
        return instance;
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }
}
