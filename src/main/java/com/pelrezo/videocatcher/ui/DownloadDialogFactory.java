package com.pelrezo.videocatcher.ui;

/**
 * Makes the download dialog.
 */
class DownloadDialogFactory {

    /**
     * Each call makes a new fragment; it binds App's current download when its view is created.
     */
    static DownloadDialogFragment create() {
        return new DownloadDialogFragment();
    }
}
