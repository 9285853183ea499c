package com.pelrezo.videocatcher.util;

import org.apache.http.StatusLine;

/**
 * Told on the main thread how a {@link DownloadRequest} went.
 */
public interface DownloadListener {

    /**
     * Gets a status of 400 or more as an IOException, or a network error.
     */
    void onStarted(StatusLine status);

    void onFailure(Exception error);
}
