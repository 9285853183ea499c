/*
 * Sorts VerticalViewPager children with non-decor views before decor views, and by ascending
 * childIndex within each group; every child must carry the pager's LayoutParams or the cast fails.
 */
package com.pelrezo.videocatcher.view;

import android.view.View;

import java.util.Comparator;

class ViewLayoutComparator implements Comparator<View> {
  
  @Override
  public int compare(View lhs, View rhs) {
    return compareLayoutParams(lhs,rhs);
  }

  public int compareLayoutParams(View lhs, View rhs) {
    final VerticalViewPager.LayoutParams lhsLp = 
        (VerticalViewPager.LayoutParams) lhs.getLayoutParams();
    final VerticalViewPager.LayoutParams rhsLp = 
        (VerticalViewPager.LayoutParams) rhs.getLayoutParams();
    // For example, two non-decor views with childIndex 2 and 5 compare as -3.
    return lhsLp.isDecor != rhsLp.isDecor
        ? lhsLp.isDecor ? 1 : -1
        : lhsLp.childIndex - rhsLp.childIndex;
  }
}
