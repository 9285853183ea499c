/*
 * Mutable package-private record of one pager page's item, position and layout factors.
 */
package com.pelrezo.videocatcher.view;

class PageInfo {
  Object item;
  int position;
  boolean scrolling;
  float widthFactor;
  float offset;
}
