/*
 * Confirm-click handler for a filename chooser: it saves the chosen file's absolute path on the
 * item's download, passes that download's folder to UrlHandler, then refreshes the item and closes
 * the dialog.
 */
package com.pelrezo.videocatcher.view;

import android.content.DialogInterface;
import android.os.RemoteException;
import android.util.Log;

import com.pelrezo.videocatcher.UrlHandler;
import com.pelrezo.videocatcher.ui.FilenameChooserDialog;

class DownloadItemView$1 implements DialogInterface.OnClickListener {
    final FilenameChooserDialog dialog;

    DownloadItemView$1(DownloadItemView downloaditemview, FilenameChooserDialog chooser) {
        view = downloaditemview;
        dialog = chooser;
    }
    public void onClick(DialogInterface dialog, int which) {
        try {
            String folder;
            
            view.download.setFile(this.dialog.getFile().getAbsolutePath());
            folder = view.download.getFolder();
            // A null folder falls back to the download's default folder.
            UrlHandler.handle((folder == null) ? view.download.getDefaultFolder() : folder);
        } catch (RemoteException ex) {
            Log.e("DownloadView", ex.getMessage(), ex);
        }
        // This runs even after a RemoteException has been logged, so the view refreshes and the
        // dialog closes either way.
        DownloadItemView.refresh(view);
        dialog.dismiss();
    }
    final DownloadItemView view;
}
