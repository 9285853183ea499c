/*
 * Forwards status bar clicks to the fragment's download handler, which is looked up on every click
 * through two weak references.
 */
package com.pelrezo.videocatcher.ui;

import android.view.View;

import com.pelrezo.videocatcher.download.DownloadHandler;

import java.lang.ref.WeakReference;

class StatusBarClickListener
    implements View.OnClickListener
{


    private WeakReference<StatusBarFragment> fragmentRef;
    
    StatusBarClickListener(StatusBarFragment fragment) {
        fragmentRef = new WeakReference<StatusBarFragment>(fragment);
    }
    
    @Override
    public void onClick(View v) {
        DownloadHandler listener = getListener();
        if (listener == null) return;
        
        listener.handleClick();
    }

    /**
     * Returns null when the fragment or its downloadQueueRef target has been collected, which
     * makes the click a no-op.
     */
    private DownloadHandler getListener() {
        StatusBarFragment fragment = fragmentRef.get();
        if (fragment == null) return null;
        return fragment.downloadQueueRef.get();
    }

}
