/*
 * Shows the status bar with a badge counting queued downloads and a balloon that pops up when new
 * downloads arrive. The host activity must implement DownloadHandler; it is held weakly, and its
 * queue adapter is observed between onResume and onPause. Each change compares the queue size with
 * the badge count to decide whether to show the balloon or stop the handler, then updates the
 * badge.
 */
package com.pelrezo.videocatcher.ui;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.download.DownloadHandler;
import com.pelrezo.videocatcher.view.BadgeImageButton;
import com.pelrezo.videocatcher.view.PopupBalloon;
import com.pelrezo.videocatcher.view.SavedDownloadImageButton;

import java.lang.ref.WeakReference;

public class StatusBarFragment extends Fragment {

    private TextView titleView;
    BadgeImageButton downloadsButton;
    private SavedDownloadImageButton savedButton;
    WeakReference<DownloadHandler> downloadQueueRef;
    PopupBalloon popupBalloon;

    private StatusBarClickListener clickListener = new StatusBarClickListener(this);
    
    /**
     * Examples: badge 2 and queue 3 shows the balloon if hidden and sets the badge to 3. Badge 1
     * and queue 0 calls setRunning(false) and sets 0. An equal count only rewrites the badge.
     */
    private DataSetObserver dataObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            DownloadHandler downloadHandler = downloadQueueRef.get();
            if(downloadHandler == null) return;
            int count = downloadHandler.getQueue().getCount();
            
            // Comparing against the badge before it is updated detects a drop to zero, so
            // setRunning(false) fires once per emptying, not on every change while the queue is
            // empty.
            if(count == 0 && downloadsButton.getCount() > 0) {
                downloadQueueRef.get().setRunning(false);
            }

            if(downloadsButton.getCount() < count) {
                if(!popupBalloon.isShowing()) popupBalloon.show(downloadsButton);
            }
            
            downloadsButton.setCount(count);
        }

        // Invalidation clears the badge and hides the balloon.
        public void onInvalidated() {
            downloadsButton.setCount(0);
            dismissBalloon();
        };
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View statusBar = inflater.inflate(R.layout.fragment_status, null);
        statusBar.setOnClickListener(clickListener);
        titleView = (TextView) statusBar.findViewById(R.id.title);
        downloadsButton = (BadgeImageButton) statusBar.findViewById(R.id.button_downloads);
        savedButton = (SavedDownloadImageButton) statusBar.findViewById(R.id.button_saved);
        downloadsButton.setOnClickListener(clickListener);
        return statusBar;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        popupBalloon = new PopupBalloon(getActivity()).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14).setText(R.string.balloon_new_download);
        // The cast throws ClassCastException if the host activity does not implement
        // DownloadHandler.
        setDownloadQueue((DownloadHandler) getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        downloadQueueRef.get().getQueue().getDownloadAdapter().registerDataSetObserver(dataObserver);
        // Called once by hand on resume, so changes made while unregistered reach the badge.
        dataObserver.onChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must pair with the registration in onResume.
        downloadQueueRef.get().getQueue().getDownloadAdapter().unregisterDataSetObserver(dataObserver);
    }

    public void updatePopups(float slideOffset) {
        // Repositions whichever popups are showing, so they keep following their anchors.
        if(popupBalloon.isShowing()) popupBalloon.updatePosition();

        if(savedButton.getPopup().isShowing()) savedButton.getPopup().updatePosition();
    }

    public void dismissBalloon() {
        if(popupBalloon.isShowing()) popupBalloon.dismiss();
    }

    private void setDownloadQueue(DownloadHandler activity) {
        downloadQueueRef = new WeakReference<DownloadHandler>(activity);
    }
}
