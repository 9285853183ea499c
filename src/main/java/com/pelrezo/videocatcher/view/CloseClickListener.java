/*
 * Close button of a TabPreview. It closes the preview and clears the tab's preview slot, so
 * onCreateWindow may open another dialog window.
 */
package com.pelrezo.videocatcher.view;

import android.view.View;

class CloseClickListener implements View.OnClickListener {

    final TabPreview owner;

    final Tab tab;

    CloseClickListener(TabPreview owner, Tab tab) {
        this.owner = owner;
        this.tab = tab;
    }

    @Override
    public void onClick(View v) {
        owner.close();
        tab.preview = null;
    }
}
