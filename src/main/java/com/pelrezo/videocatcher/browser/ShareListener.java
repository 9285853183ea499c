package com.pelrezo.videocatcher.browser;

/**
 * Takes a URL chosen on another screen.
 */
public interface ShareListener {
    /**
     * The URL arrives as a plain string; any parsing is left to the implementation.
     */
    void share(String url);
}
