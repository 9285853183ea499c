package com.pelrezo.videocatcher;

/**
 * The app stores a build can be published in.
 */
public enum Store {
    /**
     * Reordering these constants changes their ordinal() values and the order of values().
     */
    GOOGLE_PLAY, AMAZON, ANDROID_PIT, UNKNOWN
}
