package com.pelrezo.videocatcher.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.browser.TabManager;
import com.pelrezo.videocatcher.ui.BaseFragment;

import java.util.ArrayList;

/**
 * The row of tab titles above the web views.
 */
public class TabBar extends LinearLayout {

    final Context context;
    BaseFragment tabManager;
    /**
     * Kept in the same order as the child views, since both are added and removed together.
     */
    final ArrayList<TabTitleView> tabs = new ArrayList<TabTitleView>();
    final LayoutHelper layoutHelper = new LayoutHelper();

    final int startInset;
    final int edgeInset;
    final int tabWidth;
    int lastWidth;
    int lastHeight;

    final Drawable selectedSource;
    final Drawable unselectedSource;
    Shader selectedShader;
    Shader unselectedShader;
    final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Matrix selectedMatrix = new Matrix();
    final Matrix unselectedMatrix = new Matrix();

    /**
     * Where a tab title stands in the bar.
     */
    class LayoutHelper {
        int getPosition(View view) {
            // The child index, or -1 when the view is not in the bar.
            return indexOfChild(view);
        }
    }

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(HORIZONTAL);
        // Converts dp to pixels, truncated. At density 2: 16, 24 and 320 px.
        float density = getResources().getDisplayMetrics().density;
        startInset = (int) (8 * density);
        edgeInset = (int) (12 * density);
        tabWidth = (int) (160 * density);
        int selected = getResources().getColor(R.color.tab_selected);
        int unselected = getResources().getColor(R.color.tab_unselected);
        selectedSource = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {selected, darker(selected)});
        unselectedSource = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {unselected, darker(unselected)});
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2 * density);
        outlinePaint.setColor(getResources().getColor(R.color.tab_outline));
    }

    private static int darker(int color) {
        // Each channel scaled to 4/5, rounded down: 200 becomes 160. The result is opaque.
        return Color.rgb(Color.red(color) * 4 / 5, Color.green(color) * 4 / 5, Color.blue(color) * 4 / 5);
    }

    /**
     * Draws source over a bitmap of the given size.
     */
    static Bitmap createGradient(Drawable source, int width, int height) {
        // width and height must be positive, or createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        source.setBounds(0, 0, width, height);
        source.draw(new Canvas(bitmap));
        return bitmap;
    }

    public void setTabManager(BaseFragment tabManager) {
        this.tabManager = tabManager;
    }

    public void addTab(final TabManager tab) {
        TabTitleView title = new TabTitleView(this, context, tab);
        title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // tabManager is read at click time, so setTabManager may come after addTab.
                tabManager.selectTab(tab);
            }
        });
        tabs.add(title);
        // Every title gets the same fixed width and the bar's full height.
        addView(title, new LayoutParams(tabWidth, LayoutParams.MATCH_PARENT));
    }

    public void removeTab(TabManager tab) {
        TabTitleView title = find(tab);
        tabs.remove(title);
        removeView(title);
    }

    public void setSelected(TabManager tab) {
        for (TabTitleView title : tabs) {
            // Enabled marks the selected title. Only the title of this exact tab object is
            // enabled.
            title.setEnabled(title.tab == tab);
        }
    }

    /**
     * A tab with no title on the bar, such as a preview, is left alone.
     */
    public void setTitle(TabManager tab, String text) {
        TabTitleView title = find(tab);
        if (title != null) {
            title.setTitle(text);
        }
    }

    public void setFavicon(TabManager tab, Bitmap favicon) {
        TabTitleView title = find(tab);
        if (title != null) {
            title.setFavicon(favicon);
        }
    }

    TabTitleView find(TabManager tab) {
        for (TabTitleView title : tabs) {
            // Compared by identity. The first match wins.
            if (title.tab == tab) {
                return title;
            }
        }
        return null;
    }
}
