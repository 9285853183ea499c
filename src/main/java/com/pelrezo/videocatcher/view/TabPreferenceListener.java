/*
 * Applies download preferences to a tab's settings again whenever any shared preference changes.
 * The tab is held weakly, so this listener does not keep it alive; once the tab is collected,
 * changes are ignored.
 */
package com.pelrezo.videocatcher.view;

import android.content.SharedPreferences;

import com.pelrezo.videocatcher.preferences.DownloadPrefs;

import java.lang.ref.WeakReference;

class TabPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    public TabPreferenceListener(Tab tab) {
        this.tabRef = new WeakReference<Tab>(tab);
    }

    private WeakReference<Tab> tabRef;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Tab tab = tabRef.get();
        if (tab != null && tab.preferences != null) {
            // Desktop mode is read before apply and set again after it, so the tab keeps its
            // current choice. Popups are then set from the block preference.
            boolean desktop = tab.isDesktopMode();
            DownloadPrefs.apply(tab.preferences);
            tab.setDesktopMode(desktop);
            tab.setPopups(!tab.isPopupsBlocked());
        }
    }
}
