package com.pelrezo.videocatcher.proxy;

import com.pelrezo.videocatcher.IDownload;

/**
 * Takes the downloads the proxy notices.
 */
public interface ProxyHost {
    void addDownload(IDownload download);
}
