/*
 * Sends both a change and an invalidation of the adapter's data set to
 * VerticalViewPager.dataSetChanged, so the given pager handles either event the same way.
 */
package com.pelrezo.videocatcher.view;

import android.database.DataSetObserver;

class PagerDataObserver extends DataSetObserver {

  final VerticalViewPager pager;

  PagerDataObserver(VerticalViewPager verticalViewPager) {
    this.pager = verticalViewPager;
  }
  
  @Override
  public void onChanged() {
    pager.dataSetChanged();
  }

  @Override
  public void onInvalidated() {
    pager.dataSetChanged();
  }
}
