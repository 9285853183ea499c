package com.pelrezo.videocatcher.browser;

import android.graphics.Bitmap;

/**
 * A browser tab as the tab bar and the main screen see it.
 */
public interface TabManager {

    /**
     * This is a read-only view of a tab: nothing here changes it.
     */
    String getUrl();

    String getTitle();

    Bitmap getFavicon();
}
