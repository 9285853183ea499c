package com.pelrezo.videocatcher.view;

import android.view.View;

/**
 * A long press on the URL field opens the navbar's menu.
 */
class NavLongClickListener implements View.OnLongClickListener {

    final NavBar navBar;

    NavLongClickListener(NavBar navBar) {
        this.navBar = navBar;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns whether a menu was shown, which decides if the long press is consumed.
        return navBar.showContextMenu();
    }
}
