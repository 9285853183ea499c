/*
 * Callbacks for dismissal, URL changes and download requests with agent and filename.
 */
package com.pelrezo.videocatcher.view;

public interface WebDownloadCallback {
  public void onDismiss();
  public void onUrlChanged(String url);
  public void onDownloadRequested(String url, String userAgent, String filename);
}
