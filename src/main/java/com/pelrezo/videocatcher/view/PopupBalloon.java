/*
 * Shows a tooltip-style balloon in a PopupWindow next to an anchor view, with an arrow pointing at
 * it. show attaches a scroll listener to the anchor, computes a position below the anchor or above
 * it when it would pass the bottom edge, picks an animation, and shows the window; later scrolls
 * reposition it through updatePosition. computePosition measures the content and hands the anchor
 * centre to the inner FrameLayout, whose onLayout shows the up or down arrow and shifts it under
 * that centre. Touches on the body and on the window go to FrameTouchListener and
 * WindowTouchListener, both given this balloon.
 */
package com.pelrezo.videocatcher.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrezo.videocatcher.R;

import java.lang.ref.WeakReference;

public class PopupBalloon {

	/**
	 * Root of the balloon layout, which must contain ImageViews with ids arrow_up and arrow_down.
	 */
	public static class FrameLayout extends android.widget.FrameLayout {

		ImageView arrowUp;
		ImageView arrowDown;
		OnTouchListener touchInterceptor;
		private int anchorX;
		private int anchorY;

		public FrameLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public void setTouchInterceptor(OnTouchListener l) {
			touchInterceptor = l;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// An interceptor that returns true consumes the event before normal FrameLayout
			// handling.
			if (touchInterceptor != null
					&& touchInterceptor.onTouch(this, event)) {
				return true;
			}
			return super.onTouchEvent(event);
		}

		void setAnchor(int x, int y) {
			anchorX = x;
			anchorY = y;
		}
		
		@Override
		protected void onFinishInflate() {
			super.onFinishInflate();
			arrowUp = (ImageView) findViewById(R.id.arrow_up);
			arrowDown = (ImageView) findViewById(R.id.arrow_down);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int[] loc = new int[2];
			this.getLocationOnScreen(loc);
			// Left margin that centres the arrow on the anchor x: anchorX 300, frame at screen x
			// 200 and a 20 px arrow give 300 - 200 - 10 = 90; the up arrow's width is used for
			// both arrows.
			int margin = anchorX - loc[0] - arrowUp.getMeasuredWidth() / 2;
			// a balloon above the anchor points down at it
			boolean aboveAnchor = loc[1] < anchorY;

			View v = aboveAnchor ? arrowDown : arrowUp;
			MarginLayoutParams params = (MarginLayoutParams) v.getLayoutParams();
			v.setVisibility(View.VISIBLE);
			if (aboveAnchor) {
				arrowUp.setVisibility(View.GONE);
			} else {
				arrowDown.setVisibility(View.GONE);
			}
			// Params are reset only when the margin changed, so a steady layout does not request
			// another pass.
			if (params.leftMargin != margin) {
				params.leftMargin = margin;
				v.setLayoutParams(params);
			}
			// Runs after the arrow changes so children are laid out with the new visibility and
			// margin.
			super.onLayout(changed, l, t, r, b);
		}
		
	}

	private String tag = getClass().getSimpleName();

	private Context context;
	private TextView textView;
	private ViewGroup contentContainer;
	private WeakReference<View> anchorRef;
	private FrameLayout contentView;
	private PopupWindow popupWindow;
	boolean touchConsumed;

	View.OnTouchListener touchListener;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public PopupBalloon(Context ctx) {
		context = ctx;
		contentView = (FrameLayout) LayoutInflater.from(ctx).inflate(
				R.layout.popup_balloon, null);
		// Touches on the balloon body reach a FrameTouchListener holding this balloon.
		contentView.setTouchInterceptor(new FrameTouchListener(this));
		textView = (TextView) contentView.findViewById(R.id.text);
		contentContainer = (ViewGroup) contentView.findViewById(R.id.content);
		popupWindow = new PopupWindow(ctx);
		popupWindow.setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// setSplitTouchEnabled exists only from API 11, hence the version check.
			popupWindow.setSplitTouchEnabled(true);
		}
		popupWindow.setTouchable(true);
		// windowTouchListener is declared below, but field initializers run before the constructor
		// body, so it is already set here.
		popupWindow.setTouchInterceptor(windowTouchListener);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(contentView);
	}

	private View.OnTouchListener windowTouchListener = new WindowTouchListener(this);

	public PopupBalloon setTextSize(int unit, float textSize) {
		textView.setTextSize(unit, textSize);
		return this;
	}

	public PopupBalloon setText(int resid) {
		textView.setText(resid);
		// Made visible here so text shows even when the layout starts the view hidden.
		textView.setVisibility(View.VISIBLE);
		return this;
	}

	public View addContent(View view) {
		contentContainer.addView(view);
		return view;
	}

	public View inflateContent(int layout) {
		return addContent(LayoutInflater.from(context)
				.inflate(layout, null));
	}

	public View findContentView(int id) {
		return contentContainer.findViewById(id);
	}

	public void dismiss() {
		// The scroll listener is removed first so a later scroll cannot reposition a dismissed
		// window.
		detachFromAnchor();
		popupWindow.dismiss();
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	/**
	 * Places the balloon 30 dp left of the anchor centre and just below the anchor, moved left to
	 * fit the right edge, and above the anchor (returning true) if it would pass the bottom.
	 * Example at density 2: anchor at (100, 500) sized 80 by 40 gives offset -60, x = 100 + 40 -
	 * 60 = 80 and y = 540; a 300 px tall balloon on an 800 px screen would end at 840, so y
	 * becomes 500 - 300 = 200.
	 */
	protected boolean computePosition(View anchor, Point point) {
		boolean invert = false;
		int[] loc = new int[2];
		Resources resources = context.getResources();
		int offset = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, -30,
				resources.getDisplayMetrics());
		int screenWidth = resources.getDisplayMetrics().widthPixels;
		int screenHeight = resources.getDisplayMetrics().heightPixels;
		anchor.getLocationOnScreen(loc);

		int x = loc[0] + anchor.getWidth() / 2 + offset;
		int y = loc[1] + anchor.getHeight();
		// The anchor centre, used by the frame to place its arrow on the next layout.
		contentView
				.setAnchor(loc[0] + anchor.getWidth() / 2, loc[1] + anchor.getHeight() / 2);
		// Measured against the whole screen so the edge checks below use real sizes before the
		// window is shown.
		contentView.measure(
				View.MeasureSpec.makeMeasureSpec(screenWidth,
						View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(screenHeight,
						View.MeasureSpec.AT_MOST));

		int height = contentView.getMeasuredHeight();
		int width = contentView.getMeasuredWidth();

		if (x + width > screenWidth) {
			x = screenWidth - width;
		}
		if (y + height > screenHeight) {
			y = loc[1] - height;
			invert = true;

		}
		point.x = x;
		point.y = y;
		return invert;
	}

	public void show(View anchor) {
		attachToAnchor(anchor);
		Point point = new Point();
		computePosition(anchor, point);

		// showAtLocation does nothing on a window already showing, so it is dismissed first to
		// apply the new position and animation.
		popupWindow.dismiss();
		updateAnimationStyle(anchor, point.x, point.y);
		popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, point.x, point.y);
	}

	/**
	 * left is true when the balloon centre lies left of the anchor centre; that case uses the
	 * Right styles and the other case the Left styles, each chosen by whether the balloon sits
	 * above the anchor.
	 */
	private void updateAnimationStyle(View anchor, int x, int y) {
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		boolean left = x + contentView.getMeasuredWidth() / 2 < 
				(loc[0] + anchor.getWidth() / 2);
		boolean above = y < loc[1];
		if (!left) {
			popupWindow
					.setAnimationStyle(above
							? R.style.Animations_PopUpMenu_Left
							: R.style.Animations_PopDownMenu_Left);
		} else {
			popupWindow
					.setAnimationStyle(above
							? R.style.Animations_PopUpMenu_Right
							: R.style.Animations_PopDownMenu_Right);
		}
	}

	private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
		
		@Override
		public void onScrollChanged() {
			updatePosition();
		}
	};

	private void attachToAnchor(View anchor) {
		// Drops the listener on any previous anchor so only one anchor drives repositioning.
		detachFromAnchor();
		anchorRef = new WeakReference<View>(anchor);
		ViewTreeObserver vto = anchor.getViewTreeObserver();
		if (vto != null)
			vto.addOnScrollChangedListener(scrollListener);
	}

	private void detachFromAnchor() {
		View anchor = anchorRef != null ? anchorRef.get() : null;
		if (anchor != null) {
			anchor.getViewTreeObserver().removeOnScrollChangedListener(
					scrollListener);
		}
		anchorRef = null;
	}

	public void updatePosition() {
		View anchor = (anchorRef != null ? anchorRef.get() : null);
		// Does nothing once the anchor is detached or garbage-collected.
		if (anchor != null && popupWindow != null) {
			Point point = new Point();
			computePosition(anchor, point);
			// Requests layout so onLayout re-picks and re-centres the arrow for the new anchor
			// centre.
			contentView.requestLayout();
			updateAnimationStyle(anchor, point.x, point.y);
			// MATCH_PARENT is -1, which update treats as keeping the current size, so only the
			// position changes; force applies it even when it seems unchanged.
			popupWindow.update(point.x, point.y,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, true);
		}
	}
}
