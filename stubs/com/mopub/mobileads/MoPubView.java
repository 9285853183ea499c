/*
 * Stand-in for the MoPub banner view (ads are not rebuilt): loadAd shows a plain placeholder in
 * place of an ad.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MoPubView extends FrameLayout {

    private String adUnitId;
    private String keywords;

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * Ignored here; in MoPub this switches timed ad refresh.
     */
    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void loadAd() {
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.rgb(0xdd, 0xdd, 0xdd));
        placeholder.setTextColor(Color.BLACK);
        setAdContentView(placeholder);
    }

    public void setAdContentView(View view) {
        removeAllViews();
        addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Activity getActivity() {
        return (Activity) getContext();
    }

    public void destroy() {
        removeAllViews();
    }
}
