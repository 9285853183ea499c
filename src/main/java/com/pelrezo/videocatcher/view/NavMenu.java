package com.pelrezo.videocatcher.view;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * The navbar's menu: the activity's own options menu, whose choice goes back to the activity.
 */
class NavMenu {

    final NavBar navBar;
    final Activity activity;

    NavMenu(NavBar navBar, Context context) {
        this.navBar = navBar;
        // The context must be an Activity, or this cast throws ClassCastException.
        this.activity = (Activity) context;
    }

    void show(View anchor) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        // Created, then prepared, the same order as the options menu, so prepare can change the
        // items just made.
        activity.onCreateOptionsMenu(popup.getMenu());
        activity.onPrepareOptionsMenu(popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return activity.onOptionsItemSelected(item);
            }
        });
        popup.show();
    }
}
