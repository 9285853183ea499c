/*
 * Runs MainActivity_ as is, except that every request to change the screen orientation is dropped.
 */
package com.pelrezo.videocatcher.ui;

public class TabletActivity extends MainActivity_ {

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // orientation requests are ignored
    }
}
