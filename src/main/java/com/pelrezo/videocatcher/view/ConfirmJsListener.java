/*
 * OK button for the JavaScript dialogs from TabChromeClient.onJsAlert. Confirming the JsResult
 * resumes the page with a positive answer for confirm and beforeunload.
 */
package com.pelrezo.videocatcher.view;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.webkit.JsResult;

class ConfirmJsListener implements OnClickListener {

    final TabChromeClient chromeClient;

    final JsResult result;

    ConfirmJsListener(TabChromeClient chromeClient, JsResult result) {
        this.chromeClient = chromeClient;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
    }
}
