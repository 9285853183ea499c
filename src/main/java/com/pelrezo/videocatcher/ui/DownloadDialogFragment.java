package com.pelrezo.videocatcher.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrezo.videocatcher.App;
import com.pelrezo.videocatcher.view.DownloadItemView;
import com.pelrezo.videocatcher.view.InflatedDownloadItemView;

/**
 * The download dialog: App's current download with its buttons, refreshed every second.
 */
public class DownloadDialogFragment extends DialogFragment {

    private DownloadItemView itemView;
    private final Handler handler = new Handler();
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            itemView.refreshState();
            // Reposts itself, so the view refreshes every second until onPause removes the pending
            // run.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        itemView = InflatedDownloadItemView.create(getActivity());
        itemView.setDialog(this);
        itemView.bindDownload(App.getCurrentDownload());
        return itemView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binds again, since the current download may have changed while the dialog was paused.
        itemView.bindDownload(App.getCurrentDownload());
        // onPause removes the pending run, so at most one refresh chain runs at a time.
        handler.postDelayed(refreshTask, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshTask);
    }
}
