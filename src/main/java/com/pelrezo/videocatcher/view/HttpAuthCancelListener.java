/*
 * Cancel button of the HTTP authentication dialog from TabWebViewClient.onReceivedHttpAuthRequest.
 * Cancelling the handler ends the request without sending credentials.
 */
package com.pelrezo.videocatcher.view;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.webkit.HttpAuthHandler;

class HttpAuthCancelListener implements OnClickListener {

    final TabWebViewClient outer;

    final HttpAuthHandler handler;

    HttpAuthCancelListener(TabWebViewClient outer, HttpAuthHandler handler) {
        this.outer = outer;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        handler.cancel();
    }
}
