package com.pelrezo.videocatcher.ui;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.widget.ViewFlipper;

import com.pelrezo.videocatcher.browser.TabManager;
import com.pelrezo.videocatcher.util.ExternalUrlPatterns;
import com.pelrezo.videocatcher.view.Tab;
import com.pelrezo.videocatcher.view.TabBar;
import com.pelrezo.videocatcher.view.TabEventListener;

import java.util.ArrayList;

/**
 * The browser: its tabs, shown one at a time in the flipper, with their titles on the tab bar.
 */
public class BaseFragment extends Fragment implements TabEventListener {

    /**
     * A subclass has to set tabBar and webViewFlipper before calling afterViewsCreated.
     */
    protected TabBar tabBar;
    protected ViewFlipper webViewFlipper;

    private final ArrayList<Tab> tabs = new ArrayList<Tab>();
    private Tab currentTab;

    /**
     * Opens the first blank tab, so currentTab is non-null from here on; onPause and onResume
     * dereference it.
     */
    protected void afterViewsCreated() {
        tabBar.setTabManager(this);
        newTab(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        onDelayedResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        currentTab.pause();
    }

    @Override
    public void onDestroy() {
        // Every tab is destroyed, not just the current one.
        for (Tab tab : tabs) {
            tab.destroy(null);
        }
        super.onDestroy();
    }

    public void onDelayedResume() {
        currentTab.resume();
    }

    public TabManager getCurrentTab() {
        return currentTab;
    }

    /**
     * Loads text typed or shared as a URL in the current tab.
     */
    public void openUrl(String url) {
        if (url != null) {
            currentTab.loadUrl(ExternalUrlPatterns.fixUrl(url));
        }
    }

    /**
     * Opens a tab and selects it; a null url leaves it blank.
     */
    public Tab newTab(String url) {
        Tab tab = new Tab(getActivity());
        tab.setController(this);
        tabs.add(tab);
        // Tabs are added to and removed from the list and the flipper together, so a tab's list
        // index is its child index; selectTab relies on this.
        webViewFlipper.addView(tab, Tab.FILL_PARAMS);
        tabBar.addTab(tab);
        selectTab(tab);
        if (url != null) {
            tab.loadUrl(url);
        }
        return tab;
    }

    public void selectTab(TabManager tab) {
        // Null for the first tab and after closeCurrentTab, so a closed tab is not paused after it
        // was destroyed.
        if (currentTab != null) {
            currentTab.pause();
        }
        currentTab = (Tab) tab;
        currentTab.resume();
        webViewFlipper.setDisplayedChild(tabs.indexOf(tab));
        tabBar.setSelected(tab);
    }

    /**
     * The last tab stays open.
     */
    public void closeCurrentTab() {
        if (tabs.size() > 1) {
            Tab closing = currentTab;
            int index = tabs.indexOf(closing);
            tabs.remove(closing);
            tabBar.removeTab(closing);
            webViewFlipper.removeView(closing);
            closing.destroy(null);
            currentTab = null;
            // Selects the tab left of the closed one, or the new first tab. Closing index 0 of
            // [A,B,C] selects B at 0; closing index 2 selects B at 1.
            selectTab(tabs.get(Math.max(0, index - 1)));
        }
    }

    public int getCurrentWidth() {
        return tabBar.getWidth();
    }

    @Override
    public void onTitleReceived(Tab t, String title) {
        tabBar.setTitle(t, title);
    }

    @Override
    public void onFaviconReceived(Tab t, Bitmap favicon) {
        tabBar.setFavicon(t, favicon);
    }
}
