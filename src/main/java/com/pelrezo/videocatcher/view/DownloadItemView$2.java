/*
 * Listens to a download started from an item view while a progress dialog is shown. Both outcomes
 * dismiss that dialog first. An error then opens an alert, and a successful start marks the
 * download started and refreshes the item.
 */
package com.pelrezo.videocatcher.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.util.DownloadListener;

import org.apache.http.StatusLine;

class DownloadItemView$2 implements DownloadListener {
    final ProgressDialog dialog;

    DownloadItemView$2(DownloadItemView downloaditemview, ProgressDialog progressdialog) {
        view = downloaditemview;
        dialog = progressdialog;
    }
    public void onError(Exception e) {
        dialog.dismiss();
        (new AlertDialog.Builder(view.getContext())).setMessage(e.getMessage()).setTitle(R.string.dialog_title_error).setPositiveButton(android.R.string.ok, null).create().show();
    }
    public void onStarted(StatusLine status) {
        Toast.makeText(view.getContext(), R.string.toast_download_started, Toast.LENGTH_LONG).show();
        try {
            // A RemoteException here is only logged, so the dialog is still dismissed and the view
            // refreshed.
            view.download.markStarted();
        } catch (RemoteException ex) {
            Log.e("DownloadView", ex.getMessage(), ex);
        }
        dialog.dismiss();
        DownloadItemView.refresh(view);
    }
    final DownloadItemView view;
}
