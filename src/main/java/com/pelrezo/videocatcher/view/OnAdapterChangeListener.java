/*
 * Callback for a pager adapter being replaced, given the old and new ones.
 */
package com.pelrezo.videocatcher.view;

import android.support.v4.view.PagerAdapter;

interface OnAdapterChangeListener {
  public void onAdapterChanged(PagerAdapter oldAdapter, PagerAdapter newAdapter);
}
