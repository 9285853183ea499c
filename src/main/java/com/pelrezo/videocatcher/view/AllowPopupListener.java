/*
 * Handles the Allow button of the popup prompt that TabChromeClient shows when a page opens a
 * window without a user gesture, by creating the window as though the user had started it.
 */
package com.pelrezo.videocatcher.view;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Message;

class AllowPopupListener implements OnClickListener {

    final TabChromeClient chromeClient;

    final android.webkit.WebView view;

    final boolean isDialog;

    final Message resultMessage;

    AllowPopupListener(TabChromeClient chromeClient, android.webkit.WebView view, boolean isDialog,
            Message resultMessage) {
        this.chromeClient = chromeClient;
        this.view = view;
        this.isDialog = isDialog;
        this.resultMessage = resultMessage;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Passing true for userGesture takes the branch that builds the window and sends
        // resultMessage, instead of prompting again.
        chromeClient.onCreateWindow(view, isDialog, true, resultMessage);
    }
}
