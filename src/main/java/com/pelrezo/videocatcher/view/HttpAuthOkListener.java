/*
 * OK button of the HTTP authentication dialog. It reads the user name and password typed into the
 * inflated login layout and passes them to the WebView's auth handler to retry the request.
 */
package com.pelrezo.videocatcher.view;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;

import com.pelrezo.videocatcher.R;

class HttpAuthOkListener implements OnClickListener {
    final TabWebViewClient outer;
    final View dialogView;
    final HttpAuthHandler handler;

    HttpAuthOkListener(TabWebViewClient outer, View dialogView, HttpAuthHandler handler) {
        this.outer = outer;
        this.dialogView = dialogView;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Fields are read when the button is clicked. A field left untouched gives an empty
        // string, which is still passed to proceed.
        String user = ((EditText) dialogView.findViewById(R.id.login)).getText().toString();
        String pass = ((EditText) dialogView.findViewById(R.id.password)).getText().toString();
        handler.proceed(user, pass);
    }
}
