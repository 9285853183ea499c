package com.pelrezo.videocatcher.view;

import android.content.Intent;
import android.view.View;

import com.pelrezo.videocatcher.providers.downloads.ui.DownloadListActivity;

/**
 * The saved downloads button: closes its balloon and opens the saved downloads, unless a click
 * listener of its own is set.
 */
class ButtonClickListener implements View.OnClickListener {

    final SavedDownloadImageButton button;

    ButtonClickListener(SavedDownloadImageButton button) {
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        // Closes the balloon first so it does not stay over the screen that opens next.
        if (button.popup.isShowing()) {
            button.popup.dismiss();
        }
        // The listener is held weakly. Once it is collected, a click opens the saved downloads
        // list.
        View.OnClickListener listener = button.clickListenerRef == null ? null : button.clickListenerRef.get();
        if (listener != null) {
            listener.onClick(v);
        } else {
            v.getContext().startActivity(new Intent(v.getContext(), DownloadListActivity.class));
        }
    }
}
