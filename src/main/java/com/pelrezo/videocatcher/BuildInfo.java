package com.pelrezo.videocatcher;

/**
 * Build-time settings.
 */
public class BuildInfo {

    /**
     * The store this build is published in.
     */
    public static final Store store = Store.GOOGLE_PLAY;
}
