/*
 * Decides when to show a rating prompt and shows it as a dialog, storing all of its persistent
 * state in the private "rating" preferences file. launchIfDue checks, in order, the time since
 * install, the time since the prompt was last shown, the "enabled" flag and the never-again flag.
 * It then stamps "shownat" and starts the activity. onCreate builds the three-button dialog and
 * calls recordShown, which stamps the time again and raises the shown count; the negative button
 * stays hidden until that count reaches minShownCount.
 */
package com.pelrezo.videocatcher.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.pelrezo.videocatcher.App;
import com.pelrezo.videocatcher.R;

public class RateMeActivity extends DialogActivity {

    private static SharedPreferences prefs;
    protected static long installDelay = AlarmManager.INTERVAL_HOUR * 3;
    protected static long showInterval = AlarmManager.INTERVAL_HOUR;
    protected static int minShownCount = 1;

    private View.OnClickListener clickListener = new RateMeClickListener(this);

    public synchronized static void launchIfDue(Context context) {
        // With the defaults, a call two hours after install returns here, and one at three hours
        // passes. After that, any call within one hour of the last "shownat" stamp returns at the
        // next check.
        if(timeSinceInstall() < installDelay) return;
        if(timeSinceShown() < showInterval) return;
        if(isRatingDisabled()) return;
        if(!canShowRating()) return;

        Intent intent = new Intent(context, RateMeActivity.class);
        if(!(context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Stamped now, so a second call before the prompt's onCreate finds it shown.
        getEditor().putLong("shownat", System.currentTimeMillis()).commit();
        context.startActivity(intent);
    }

    protected static SharedPreferences getPrefs() {
        // Loaded lazily through the application context, so the static field holds no Activity.
        if(prefs == null) {
            prefs = App.getAppContext().getSharedPreferences("rating", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    protected static SharedPreferences.Editor getEditor() {
        return getPrefs().edit();
    }

    protected static boolean isRatingDisabled() {
        // A missing key counts as disabled, so the prompt stays off until "enabled" is stored as
        // true.
        return !getPrefs().getBoolean("enabled", false);
    }

    public static boolean canShowRating() {
        return !getPrefs().getBoolean("nevershowagain", false);
    }

    public static void neverShowAgain() {
        getEditor().putBoolean("nevershowagain", true).commit();
    }

    protected static long timeSinceInstall() {
        long installed = getPrefs().getLong("installed", 0);
        // The first call records now as the install time, so it returns 0 and the delay is counted
        // from that first check.
        if (installed == 0) {
            installed = System.currentTimeMillis();
            getEditor().putLong("installed", installed).commit();
        }
        return System.currentTimeMillis() - installed;
    }

    protected static long timeSinceShown() {
        // With no stamp yet, the difference from 0 is the whole epoch time, so the interval check
        // passes.
        return System.currentTimeMillis() - getPrefs().getLong("shownat", 0);
    }

    protected void recordShown() {
        getEditor().putLong("shownat", System.currentTimeMillis()).commit();
        int shown = getPrefs().getInt("shown", 0);
        getEditor().putInt("shown", ++shown).commit();
    }

    protected int getShownCount() {
        return getPrefs().getInt("shown", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setMessageRes(R.string.rateme_message);
        setTitle(R.string.app_name);
        setIconRes(R.drawable.ic_launcher);
        setImageRes(R.drawable.icon_rating);

        setNegativeButton(R.string.rateme_negative, clickListener);
        setPositiveButton(R.string.rateme_positive, clickListener);
        setNeutralButton(R.string.rateme_neutral, clickListener);

        // The count read here covers earlier displays only, because recordShown runs afterwards.
        // With minShownCount 1, the first display reads 0 and hides the negative button; from the
        // second display on, the button shows.
        if (getShownCount() < minShownCount)
            getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);

        recordShown();
    }
}
