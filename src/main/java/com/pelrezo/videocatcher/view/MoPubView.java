/*
 * Extends the MoPub banner with an ad unit set from layout attributes, a close button overlay and
 * a height cap. The attribute constructor registers a receiver through AdFragment that turns
 * broadcast text into ad keywords, and destroy unregisters it. When content is added and no close
 * button exists, one is inflated, placed with the configured gravity and, on tap, sends a local
 * "remove_ads" broadcast. removeAllViews forgets the button so the next content gets a new one.
 */
package com.pelrezo.videocatcher.view;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.ui.AdFragment;

public class MoPubView extends com.mopub.mobileads.MoPubView {

	protected View closeButton;
	private int buttonGravity;
	/**
	 * Replaces the ad keywords with the broadcast's EXTRA_TEXT string.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			MoPubView.this.setKeywords(intent.getStringExtra(Intent.EXTRA_TEXT));
		}
		
	};
	private int maxHeight;
	
	/**
	 * No attributes are read here, so buttonGravity and maxHeight keep their Java default of 0 and
	 * no keyword receiver is registered.
	 */
	public MoPubView(Context context) {
		super(context, null);
	}

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MoPubView);
		String adId = a.getString(R.styleable.MoPubView_adUnitId);
		// Defaults to the top-right corner when the attribute is absent.
		buttonGravity = a.getInteger(R.styleable.MoPubView_closeButtonGravity, Gravity.TOP | Gravity.RIGHT);
		maxHeight = a.getDimensionPixelSize(R.styleable.MoPubView_adMaxHeight, Integer.MAX_VALUE);
		// Without the attribute the unit id is left for code to set.
		if (adId != null) {
			setAdUnitId(adId);
		}
		AdFragment.registerKeywordReceiver(context, receiver);
		a.recycle();
	}

	@Override
	public void destroy() {
		AdFragment.unregisterKeywordReceiver(getContext(), receiver);
		super.destroy();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void setAdContentView(View view) {
		// setLayerType exists only from API 11, hence the version check around the software layer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
		super.setAdContentView(view);
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		super.addView(child, params);	
		// The button is assigned before it is added, so a nested call back into this method sees
		// it non-null and adds no second button.
		if (closeButton == null && child != closeButton) {
			closeButton = LayoutInflater.from(getActivity())
					.inflate(R.layout.button_close, null);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LocalBroadcastManager.getInstance(getActivity())
						.sendBroadcast(new Intent("remove_ads"));
				}
			});
			FrameLayout.LayoutParams flparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			flparams.gravity = buttonGravity;
			closeButton.setLayoutParams(flparams);
			super.addView(closeButton);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Only AT_MOST heights above the cap change: AT_MOST 300 with maxHeight 250 becomes
        // AT_MOST 250, while smaller or EXACTLY specs pass through.
        if (heightMode == MeasureSpec.AT_MOST) {
	        if (heightSize > maxHeight) {
	        	heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, heightMode);
	        }
        }
		super
			.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public void removeAllViews() {
		super.removeAllViews();
		// Cleared after the children are removed so the next addView inflates and attaches a fresh
		// close button.
		closeButton = null;
	}

	/**
	 * Only buttons created after this call use the new gravity; an existing button keeps its
	 * layout params.
	 */
	public void setButtonGravity(int buttonGravity) {
		this.buttonGravity = buttonGravity;
	}
}
