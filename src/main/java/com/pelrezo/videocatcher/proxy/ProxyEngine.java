package com.pelrezo.videocatcher.proxy;

import android.net.Uri;

/**
 * The HTTP proxy the browser's traffic goes through.
 */
public interface ProxyEngine {

    /** Starts listening; the proxy's address goes to the web view. */
    void start() throws Exception;

    void stop();

    void release();

    /** Downloads src into the file dst. */
    void enqueue(Uri src, Uri dst, String mimeType);
}
