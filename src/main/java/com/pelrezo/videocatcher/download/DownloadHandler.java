package com.pelrezo.videocatcher.download;

import com.pelrezo.videocatcher.DownloadController;

/**
 * The main screen as the status bar sees it.
 */
public interface DownloadHandler {

    /**
     * This is the same controller type that the browser-side DownloadHandler returns from
     * getDownloadSource.
     */
    DownloadController getQueue();

    /** Keeps the screen on while downloads run. */
    void setRunning(boolean running);

    /** The status bar was tapped. */
    void handleClick();
}
