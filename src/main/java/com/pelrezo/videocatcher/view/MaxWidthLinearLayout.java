/*
 * A LinearLayout that caps its width at the android:maxWidth attribute when the parent offers an
 * AT_MOST width, and otherwise measures like a plain LinearLayout.
 */
package com.pelrezo.videocatcher.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pelrezo.videocatcher.R;

public class MaxWidthLinearLayout extends LinearLayout {
	
	/**
	 * Unbounded default, kept when built from code or when the attribute is absent.
	 */
	private int maxWidth = Integer.MAX_VALUE;

	public MaxWidthLinearLayout(Context context) {
		super(context);
	}

	public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);
		maxWidth = a.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_android_maxWidth, Integer.MAX_VALUE);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		
        // Only AT_MOST specs are clamped: AT_MOST 800 with maxWidth 600 becomes AT_MOST 600, while
        // EXACTLY 800 or UNSPECIFIED pass through unchanged.
        if (widthMode == MeasureSpec.AT_MOST) {
	        widthMeasureSpec = MeasureSpec.makeMeasureSpec(
	        		Math.min(widthSize, maxWidth), widthMode);
        }
		super
			.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
