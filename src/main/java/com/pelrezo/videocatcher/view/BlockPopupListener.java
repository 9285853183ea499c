/*
 * Handles the Block button of the popup prompt. The result message is sent back with nothing set
 * on its transport, so the page gets no new window.
 */
package com.pelrezo.videocatcher.view;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Message;

class BlockPopupListener implements OnClickListener {

    final TabChromeClient chromeClient;

    final Message message;

    BlockPopupListener(TabChromeClient chromeClient, Message message) {
        this.chromeClient = chromeClient;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        message.sendToTarget();
    }
}
