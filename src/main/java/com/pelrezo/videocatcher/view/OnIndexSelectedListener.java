/*
 * Callback receiving a selected index as a plain int value.
 */
package com.pelrezo.videocatcher.view;

public interface OnIndexSelectedListener {
  public void onIndexSelected(int index);
}
