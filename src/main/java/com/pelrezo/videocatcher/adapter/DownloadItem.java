package com.pelrezo.videocatcher.adapter;

import com.pelrezo.videocatcher.IDownload;

/**
 * A row of a download list.
 */
public class DownloadItem {

    /**
     * DownloadList.indexOf matches rows by this reference, not by equals().
     */
    public final IDownload download;

    public DownloadItem(IDownload download) {
        this.download = download;
    }
}
