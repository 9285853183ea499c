package com.pelrezo.videocatcher.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelrezo.videocatcher.R;

/**
 * The balloon over the saved downloads button that tells of a saved copy.
 */
class DownloadPopup extends PopupBalloon {

    DownloadPopup(Context context) {
        super(context);
    }

    void onDownloadComplete(View anchor, Intent intent) {
        setText(R.string.balloon_download_saved);
        // A popup shown on an anchor with no window token fails, so nothing is shown until the
        // anchor is attached.
        if (anchor.getWindowToken() != null) {
            show(anchor);
        }
    }
}
