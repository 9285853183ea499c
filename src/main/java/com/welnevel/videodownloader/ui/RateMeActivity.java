/*
 * Decides when to ask the user to rate the app, and shows that request as a dialog-styled
 * activity. showIfDue checks four things kept in the private "rating" preferences file: time since
 * the install stamp, time since the last display, an enabled flag and a never-show-again flag. It
 * starts this activity only when all four pass. onCreate builds the dialog and records the
 * display, which restarts the interval. The click listener then either closes the dialog, closes
 * it for good, or sends the user to the store page.
 */
package com.welnevel.videodownloader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.welnevel.videodownloader.App;
import com.welnevel.videodownloader.util.PackageUtils;

import java.lang.ref.WeakReference;

import videodownloader.R;

public class RateMeActivity extends DialogActivity {

    /**
     * Minimum time interval after install before 'rate me' can be shown.
     */
    protected static long installDelayMs = 3 * 60 * 60 * 1000; // 3 hours
    /**
     * Minimum time interval since last shown before 'rate me' can be shown again.
     */
    protected static long showIntervalMs = 60 * 60 * 1000; // 1 hour
    /**
     * Minimum count shown before the negative button is offered.
     */
    protected static int minShownCount = 1;

    /**
     * Loaded lazily by getPreferences from the application context, so it does not depend on any
     * activity instance.
     */
    private static SharedPreferences preferences;

    public static synchronized boolean showIfDue(Context context) {
        // The checks short-circuit in this order, so getInstalledDurationMs runs first here and
        // stamps the install time on the very first call, even though that call then fails the
        // delay check.
        if (getInstalledDurationMs() >= installDelayMs
                && getTimeSinceShownMs() >= showIntervalMs
                && !isRatingDisabled()
                && shouldShowRating()) {
            Intent intent = new Intent(context, RateMeActivity.class);
            // Starting an activity from a non-activity context, such as a service or the
            // application context, requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    protected static SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = App.getContext().getSharedPreferences("rating", MODE_PRIVATE);
        }
        return preferences;
    }

    protected static SharedPreferences.Editor getEditor() {
        return getPreferences().edit();
    }

    protected static boolean isRatingDisabled() {
        // While the "enabled" key is absent, the default false makes this return true, and
        // showIfDue does not start the activity.
        return !getPreferences().getBoolean("enabled", false);
    }

    public static boolean shouldShowRating() {
        return !getPreferences().getBoolean("nevershowagain", false);
    }

    public static void setNeverShowAgain() {
        getEditor().putBoolean("nevershowagain", true).commit();
    }

    protected static long getInstalledDurationMs() {
        // The first call finds no stamp (0), stores the current time and returns 0. Later calls
        // return the time elapsed since that stamp. A stamp taken at t therefore lets the 3-hour
        // delay pass from t + 10,800,000 ms.
        long installed = getPreferences().getLong("installed", 0);
        if (installed == 0) {
            final long current = System.currentTimeMillis();
            installed = current;
            getEditor().putLong("installed", current).commit();
        }
        return System.currentTimeMillis() - installed;
    }

    protected static long getTimeSinceShownMs() {
        // If the prompt was never shown, the stored value is 0. The result is then the whole
        // current epoch time, which exceeds showIntervalMs.
        long shown = getPreferences().getLong("shownat", 0);
        return System.currentTimeMillis() - shown;
    }

    protected void recordShown() {
        // Stores the display time and increments the "shown" counter. showIfDue reads the first
        // value and onCreate's negative-button check reads the second.
        getEditor().putLong("shownat", System.currentTimeMillis()).commit();
        int shown = getPreferences().getInt("shown", 0);
        getEditor().putInt("shown", shown + 1).commit();

    }

    protected int getShownCount() {
        return getPreferences().getInt("shown", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMessageRes(R.string.rateme_message);
        setTitle(R.string.app_name);
        setIconRes(R.mipmap.ic_launcher);
        setImageRes(R.drawable.icon_rating);
        setNegativeButton(R.string.rateme_negative, clickListener);
        setPositiveButton(R.string.rateme_positive, clickListener);
        setNeutralButton(R.string.rateme_neutral, clickListener);
        // On the first display the count is still 0, which is below minShownCount 1, so "never
        // again" is hidden. recordShown runs after this check, so the button is offered from the
        // second display on.
        if (getShownCount() < minShownCount) {
            getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        }
        recordShown();
    }

    private View.OnClickListener clickListener = new RateMeClickListener(this);

    private static class RateMeClickListener implements View.OnClickListener {

        /**
         * The activity is held weakly, so a click that arrives after the activity has been
         * collected is ignored.
         */
        private WeakReference activityRef;

        RateMeClickListener(RateMeActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void onClick(View v) {
            RateMeActivity activity = (RateMeActivity) activityRef.get();
            if (activity == null) return;
            switch (v.getId()) {
                case R.id.button_negative:
                    RateMeActivity.setNeverShowAgain();
                    activity.finish();
                    break;
                case R.id.button_neutral:
                    // Neutral only closes the dialog. The shownat stamp written in onCreate lets
                    // showIfDue offer the dialog again once showIntervalMs has passed.
                    activity.finish();
                    break;
                case R.id.button_positive:
                    // Positive also turns off future prompts before opening the store page for
                    // this app's own package.
                    RateMeActivity.setNeverShowAgain();
                    // open market
                    Intent intent = PackageUtils.createStoreIntent(activity, activity.getPackageName());
                    activity.startActivity(intent);
                    activity.finish();
                    break;
            }
        }
    }
}
