/*
 * An overlay holding a second, nested Tab for a popup window opened by a page, framed with a drop
 * shadow and a close button at its top right. TabChromeClient creates it in onCreateWindow and
 * places it over the owning tab's page. Closing destroys the nested tab, and once that reports its
 * page loaded, the overlay is removed. After close or destroyTab, getTab returns null and pause
 * and resume do nothing.
 */
package com.pelrezo.videocatcher.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.pelrezo.videocatcher.R;

/**
 * A view that displays a small website preview and is dismissable with a button
 */
class TabPreview extends FrameLayout {

    /**
     * The nested tab shown in the overlay; it is null after destroyTab.
     */
    private Tab previewTab;

    /**
     * The tab that owns this preview. Its context builds the close button, and its web view's
     * parent is the layout the overlay is removed from.
     */
    final Tab tab;

    private ImageButton closeButton;

    public TabPreview(Tab tab, Context context) {
        super(context);
        this.tab = tab;

        final float scaleBy = context.getResources().getDisplayMetrics().density;
        // Sizes scale with screen density. At density 2 the margin is 20 px, the close button 128
        // px, and the button's own margin 10 px.
        final int margin = (int) (10 * scaleBy);

        previewTab = new Tab(context);
        // The nested tab uses the same controller as the owning tab.
        previewTab.setController(tab.controller.get());

        // disable navigation buttons
        previewTab.navBar.setVisibility(View.GONE);

        // frame the preview with a drop shadow
        previewTab.setBackgroundResource(R.drawable.quickcontact_drop_shadow);

        closeButton = new ImageButton(tab.context);
        closeButton.setImageResource(R.drawable.ic_delete_normal);
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setOnClickListener(new CloseClickListener(this, tab));

        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER);
        fp.setMargins(margin, margin, margin, margin);
        addView(previewTab, fp);

        final int closeButtonSize = (int) (64 * scaleBy);
        fp = new FrameLayout.LayoutParams(closeButtonSize, closeButtonSize, Gravity.TOP | Gravity.RIGHT);
        fp.setMargins(margin / 2, margin / 2, margin / 2, margin / 2);
        addView(closeButton, fp);

        this.setFocusable(true);
    }

    public void close() {
        // The overlay is not removed here but later, in RemoveViewCallback, once the destroyed tab
        // calls back.
        destroyTab(new RemoveViewCallback(this));
    }

    public Tab getTab() {
        return previewTab;
    }

    public void destroyTab(OnWebViewLoadListener callback) {
        // This guard makes a second close or destroyTab a no-op for the nested tab.
        if (previewTab != null) {
            previewTab.destroy(callback);
        }
        previewTab = null;
        closeButton = null;
    }

    public void resume() {
        if (previewTab != null) {
            previewTab.resume();
        }
    }

    public void pause() {
        if (previewTab != null) {
            previewTab.pause();
        }
    }

}
