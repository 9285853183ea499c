/*
 * A tab strip entry that shows one tab's favicon, title and close button, and paints its own
 * trapezoid background. All titles share one TabBar for insets, width, paints and shaders, and for
 * a cache of the last drawn size. Whichever title draws first after a size change rebuilds the
 * gradient shaders for all of them. Each background is shifted by the title's window position, so
 * all titles sample one gradient that spans the bar. setEnabled stands for selection and switches
 * between the selected and unselected looks.
 */
package com.pelrezo.videocatcher.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.browser.TabManager;

class TabTitleView extends LinearLayout implements View.OnClickListener {
    
    ImageView faviconView;
    TextView titleView;
    ImageView closeButton;
    View titleLayout;

    /**
     * Path of the tab's background fill
     */
    Path fillPath;

    /**
     * Outline drawn while the tab is focused
     */
    Path outlinePath;

    /**
     * Temp variable used for drawing
     */
    int[] location;

    /**
     * Associated tab
     */
    TabManager tab;

    // true if the tab is selected
    boolean selected;

    // true if the tab's webview is still loading
    boolean loading;

    /**
     * The shared bar. Its lastWidth, lastHeight and shader fields are written here as a cache, so
     * one title's drawing affects the others.
     */
    final TabBar tabBar;

    /**
     * Creates a new tab title.
     * 
     * @param tabBar
     *            The parent TabBar
     * @param context
     *            The {@link Context} to use
     * @param tab
     *            The {@link TabManager} to associate this title with
     */
    public TabTitleView(TabBar tabBar, Context context, TabManager tab) {
        super(context);
        this.tabBar = tabBar;
        setWillNotDraw(false);

        this.fillPath = new Path();
        this.outlinePath = new Path();
        this.location = new int[2];

        this.tab = tab;

        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(HORIZONTAL);
        // Left padding is startInset and right padding is edgeInset, which keeps the content off
        // the slanted right edge.
        setPadding(tabBar.startInset, 0, tabBar.edgeInset, 0);
        
        LayoutInflater factory = LayoutInflater.from(getContext());
        // With attach set to true, inflate returns this view itself, so titleLayout is this and
        // the lookups search the inflated children.
        titleLayout = factory.inflate(R.layout.view_tab_title, this, true);
        titleView = (TextView) titleLayout.findViewById(R.id.title);
        faviconView = (ImageView) titleLayout.findViewById(R.id.favicon);
        
        closeButton = (ImageView) titleLayout.findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        
        selected = false;
        loading = false;
        refresh();
    }
    
    @Override
    public void onClick(View v) {
        // A lone tab ignores clicks, so the last tab is never closed or reselected from here.
        if (tabBar.tabs.size() == 1) {
            return;
        }

        if (v == closeButton) {
            // Closes this tab when it is the current one, otherwise selects it. The close button
            // is visible only on the selected title.
            selectTab();
        }
    }

    /**
     * loading turns on only for a title attached to a window, and turns off at 100 or more. For
     * example, 40 on a detached title leaves it false.
     */
    void setProgress(int progress) {
        if (progress >= 100) {
            loading = false;
        } else if (!loading && getWindowToken() != null) {
            loading = true;
        }
    }
    
    private void refresh() {
        String title = tab.getTitle();
        // Falls back to the URL when the page has no title yet.
        setTitle(title == null ? tab.getUrl() : title);
        
        if (tab.getFavicon() != null) {
            setFavicon(tab.getFavicon());
        }
        
        showFavicon();
    }
    
    final void showFavicon() {
        faviconView.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // enabled is reused as the selected flag. A selected title shows the close button and the
        // selected text style, has no fading edge and cannot take focus.
        this.selected = enabled;
        closeButton.setVisibility(this.selected ? View.VISIBLE : View.GONE);

        titleView.setTextAppearance(tabBar.context, this.selected ? R.style.TabTitleSelected
                : R.style.TabTitleUnselected);

        setHorizontalFadingEdgeEnabled(!this.selected);
        updateWidth();

        setFocusable(!enabled);
        // Redraws so the background switches to the other paint.
        postInvalidate();
    }


    public void updateWidth() {
        // Assumes LinearLayout params are already set, meaning the title has been added to the
        // bar; before that, getLayoutParams returns null.
        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) getLayoutParams();

        layout.width = tabBar.tabWidth;
        layout.height = LayoutParams.MATCH_PARENT;

        setLayoutParams(layout);

    }
    
    void setTitle(String title) {
        titleView.setText(title);
    }
    
    void setFavicon(Bitmap icon) {
        faviconView.setImageBitmap(icon);
    }

    private void selectTab() {
        if (tab == tabBar.tabManager.getCurrentTab()) {
            tabBar.tabManager.closeCurrentTab();
        } else {
            tabBar.tabManager.selectTab(tab);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Paths are built in local coordinates from the new size, such as 0,0 to 200,48 for a 200
        // by 48 title.
        buildTabPath(fillPath, 0, 0, r - l, b - t);
        buildOutlinePath(outlinePath, 0, 0, r - l, b - t);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Gradients are rebuilt only when the tab manager's width or this title's height has
        // changed since the last draw. Both sizes are stored before building.
        if (tabBar.lastWidth != tabBar.tabManager.getCurrentWidth()
                || tabBar.lastHeight != getHeight()) {
            tabBar.lastWidth = tabBar.tabManager.getCurrentWidth();
            tabBar.lastHeight = getHeight();
            // A zero size records the change but builds nothing. Older shaders stay in use, and on
            // the first draw the background is skipped.
            if (tabBar.lastWidth > 0 && tabBar.lastHeight > 0) {
                Bitmap selectedBitmap = TabBar.createGradient(tabBar.selectedSource, tabBar.lastWidth,
                        tabBar.lastHeight);
                Bitmap unselectedBitmap = TabBar.createGradient(tabBar.unselectedSource,
                        tabBar.lastWidth, tabBar.lastHeight);

                tabBar.selectedShader = new BitmapShader(selectedBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                tabBar.selectedPaint.setShader(tabBar.selectedShader);

                tabBar.unselectedShader = new BitmapShader(unselectedBitmap, Shader.TileMode.CLAMP,
                        Shader.TileMode.CLAMP);
                tabBar.unselectedPaint.setShader(tabBar.unselectedShader);
            }
        }

        // only draw the background once the shaders exist
        if (tabBar.selectedShader != null && tabBar.unselectedShader != null) {
            // Saving and restoring keeps canvas state unchanged for the children drawn afterwards.
            final int state = canvas.save();

            getLocationInWindow(location);

            
            drawTabBackground(canvas, selected ? tabBar.selectedPaint : tabBar.unselectedPaint, fillPath, location[0]);

            canvas.restoreToCount(state);
        }

        // Children are drawn after the background, so they appear on top of it.
        super.dispatchDraw(canvas);
    }

    private void drawTabBackground(Canvas canvas, Paint paint, Path path, int offset) {
        Matrix matrix = selected ? tabBar.selectedMatrix : tabBar.unselectedMatrix;
        // Shifting the shader left by the title's window x makes it sample its own slice of one
        // bar-wide gradient. A title at x 300 paints gradient columns from 300 onward.
        matrix.setTranslate(-offset, 0);
        (selected ? tabBar.selectedShader : tabBar.unselectedShader).setLocalMatrix(matrix);

        canvas.drawPath(path, paint);

        if (isFocused()) {
            canvas.drawPath(outlinePath, tabBar.outlinePaint);
        }
    }

    private void buildTabPath(Path path, int left, int top, int right, int bottom) {
        path.reset();
        // The first title has a vertical left edge; later ones slant from edgeInset at the bottom
        // to 0 at the top. With width 200, height 48 and edgeInset 20, a later title gives
        // (20,48), (0,0), (180,0), (200,48).
        if (tabBar.layoutHelper.getPosition(this) > 0) {
            path.moveTo(left + tabBar.edgeInset, bottom);
            path.lineTo(left, top);
        } else {
            path.moveTo(left, bottom);
            path.lineTo(left, top);
        }
        path.lineTo(right - tabBar.edgeInset, top);
        path.lineTo(right, bottom);
        path.close();
    }

    /**
     * Left open, without close(), so the outline strokes the two slanted sides and the top but not
     * the bottom. Its left side is slanted even for the first title.
     */
    private void buildOutlinePath(Path path, int left, int top, int right, int bottom) {
        path.reset();
        path.moveTo(left + tabBar.edgeInset, bottom);
        path.lineTo(left, top);
        path.lineTo(right - tabBar.edgeInset, top);
        path.lineTo(right, bottom);
    }
}
