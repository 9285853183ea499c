/*
 * Callback a host activity implements to receive the download picked on a page.
 */
package com.pelrezo.videocatcher.ui;

import com.pelrezo.videocatcher.IDownload;

public interface OnPageSelectedListener {
	void onDownloadSelected(IDownload download);
}
