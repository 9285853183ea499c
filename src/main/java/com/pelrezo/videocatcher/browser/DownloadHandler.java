package com.pelrezo.videocatcher.browser;

import com.pelrezo.videocatcher.DownloadController;
import com.pelrezo.videocatcher.IDownload;

/**
 * The main screen as the download views see it: the downloads panel and the download dialog.
 */
public interface DownloadHandler {

    /** Shows the download dialog for download. */
    void handleDownload(IDownload download);

    /** The downloads the panel lists. */
    DownloadController getDownloadSource();

    /** Expands or collapses the panel; false when there is none. */
    boolean setPanelVisible(boolean visible);

    /** Toggles the panel; false when there is none. */
    boolean togglePanel();
}
