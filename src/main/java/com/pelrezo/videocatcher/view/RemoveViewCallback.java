/*
 * Callback that TabPreview.close gives to Tab.destroy. When it fires, it removes the preview from
 * the FrameLayout that holds the owning tab's web view.
 */
package com.pelrezo.videocatcher.view;

import android.widget.FrameLayout;

class RemoveViewCallback implements OnWebViewLoadListener {

    final TabPreview owner;

    RemoveViewCallback(TabPreview owner) {
        this.owner = owner;
    }

    @Override
    public void onPageLoaded(WebView webView) {
        ((FrameLayout) owner.tab.webView.getParent()).removeView(owner);
    }
}
