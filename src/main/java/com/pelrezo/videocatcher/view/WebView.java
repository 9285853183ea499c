/*
 * Extends the platform WebView with keyboard navigation shortcuts, long-press hit-test reporting
 * and a teardown that loads a blank page before destroying the view. It also wraps reflective
 * pause/resume calls and keeps a process-wide proxy setting. setup installs an internal touch
 * listener on the superclass. That listener takes focus, feeds a gesture detector whose long press
 * triggers onLongClick, and then forwards each touch to whatever listener callers set through the
 * overridden setOnTouchListener.
 */
package com.pelrezo.videocatcher.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.apache.http.HttpHost;

import com.pelrezo.videocatcher.util.ProxyUtils;
import com.pelrezo.videocatcher.util.ReflectUtils;

public class WebView extends android.webkit.WebView implements View.OnLongClickListener {
	/**
	 * Held weakly, so registering a listener does not keep it alive; once it is collected, long
	 * presses go unreported.
	 */
	private WeakReference<OnWebViewLongClickListener>  hitTestListener = null;
	private boolean ignoreKey;
	View.OnTouchListener touchListener;
	private boolean clearing;
	
	public WebView(Context context) {
		this(context, null);
	}
	
	public WebView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public WebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		setup(context);
	}

	public void setOnHitTestResultListener(OnWebViewLongClickListener listener) {
		hitTestListener = new WeakReference<OnWebViewLongClickListener>(listener);
	}

	/**
	 * Returns true only when the hit-test type is known and a live listener received it; haptic
	 * feedback fires on every long press.
	 */
	public boolean onLongClick(View view) {
		HitTestResult result = getHitTestResult();
		boolean handled = false;

		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

		if (result != null) {
			Log.d("@@@", "TYPE = " + result.getType());
			Log.d("@@@", "EXTRA = " + result.getExtra());
		}

		if ((result != null) && (result.getType() != HitTestResult.UNKNOWN_TYPE)) {
			OnWebViewLongClickListener listener = (hitTestListener != null) ? hitTestListener.get() : null;
			if (listener != null) {
				listener.onLongClick(this, result);
				handled = true;
			}
		}
		return (handled);
	}

	/**
	 * Reads the "mUri" field of an internal platform class through ReflectUtils with a null
	 * instance. Any exception, such as the class being absent, yields null.
	 */
	public String getHTML5VideoUri() {
		String url = null;

		try {
			Class cls = Class.forName("android.webkit.HTML5VideoViewProxy");
			Object proxy = ReflectUtils.getFieldValue(cls, null, "mUri", true);

			if (proxy != null) {
				url = proxy.toString();
			}
		} catch (Exception ex) {}
		return (url);
	}

	@Override
	public void addView(View child, int index) {
		// Before Honeycomb, an added SurfaceView is taken off the top z-order, so it is drawn
		// behind this view's window instead of over it.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) && (child instanceof SurfaceView)) {
			((SurfaceView)child).setZOrderOnTop(false);
		}
		super.addView(child, index);
	}
	private void setup(Context context) {
		setFocusable(true);
		setFocusableInTouchMode(true);
		final GestureDetector detector = new GestureDetector(new LongPressListener(this));
		// The internal listener goes straight to super, because this class's own
		// setOnTouchListener only stores the caller's listener for chaining.
		super.setOnTouchListener(new FocusTouchListener(this, detector));
	}
	@Override
	public void setOnTouchListener(View.OnTouchListener listener) {
		touchListener = listener;
	}
	public void setIgnoreKey(boolean value) {
		ignoreKey = value;
	}
	@Override
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
		boolean value = false;

		try {
			value = super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
		} catch (NullPointerException ex) {
			// ignored; reports no focus taken
		}
		return (value);
	}
	public void loadAboutBlank(OnWebViewLoadListener callback) {
		// Removing the chrome client and swapping in BlankPageClient means the blank page's load
		// end destroys this view, so the view is unusable after this call.
		clearing = true;
		setWebChromeClient(null);
		setWebViewClient(new BlankPageClient(this, callback));
		loadUrl("about:blank");
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key this method acts on returns true. Unhandled keys go to super, and while
		// ignoreKey is set it returns false without consulting super.
		boolean value = true;
		boolean handled = false;
		
		if (!ignoreKey) {
			int state = event.getMetaState();
			boolean control = (state & KeyEvent.META_CTRL_ON) != 0;
			boolean shift = event.isShiftPressed();
			boolean function = (state & KeyEvent.META_FUNCTION_ON) != 0;
			boolean alt = event.isAltPressed();
			// True only when no modifier is held. For example, the Forward key with Shift held is
			// passed on to super rather than navigating.
			boolean isKey = (!control && !shift && !function && !alt);

			switch (keyCode) {
				case KeyEvent.KEYCODE_FORWARD:
					if (isKey && canGoForward()) {
						handled = true;
						goForward();
					}
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (control && canGoBack()) {
						handled = true;
						goBack();
					}
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (control && canGoForward()) {
						handled = true;
						goForward();
					}
					break;
				case KeyEvent.KEYCODE_R:
					if (control) {
						handled = true;
						reload();
					}
					break;
				case KeyEvent.KEYCODE_BACK:
					// Back navigates whenever history allows, regardless of modifiers. Otherwise
					// super decides, which lets the host handle it.
					if (canGoBack()) {
						handled = true;
						goBack();
					}
					break;
			}
			if (!handled) {
				value = super.onKeyDown(keyCode, event);
			}
		} else {
			value = false;
		}
		return (value);
	}
	public void pauseWebView() {
		try {
			// Reaches the platform's onPause through reflection. Any failure is silently ignored,
			// and resumeWebView below works the same way.
			Method pause = android.webkit.WebView.class.getDeclaredMethod("onPause");
	
			pause.setAccessible(true);
			pause.invoke(this);
		} catch (Exception ex) {}
	}
	public void resumeWebView() {
		try {
			Method resume = android.webkit.WebView.class.getDeclaredMethod("onResume");

			resume.setAccessible(true);
			resume.invoke(this);
		} catch (Exception ex) {}
	}

	private static HttpHost proxyHost;
	private static Object proxyLock = new Object();
	
	/**
	 * Shared by all instances. proxyHost is recorded only after ProxyUtils.setProxy returns
	 * normally. On any exception, including a null proxy, it returns false and leaves the previous
	 * value in place.
	 */
	public static boolean setProxy(Context context, HttpHost proxy) {
		boolean success = false;
		
		try {
			ProxyUtils.setProxy(context, proxy.getHostName(), proxy.getPort());
			success = true;
			proxyHost = proxy;
		} catch (Exception ex) {
		}
		return (success);
	}
	public static HttpHost getProxy() {
		return (proxyHost);
	}

	// calls the platform destroy() directly, bypassing any override
	static void destroyWebView(WebView view) {
		view.destroySuper();
	}

	/**
	 * Gives the static helper access to the superclass destroy from outside an instance method.
	 */
	private void destroySuper() {
		super.destroy();
	}

	static class LongPressListener implements GestureDetector.OnGestureListener {
		final WebView webView;

		LongPressListener(WebView webview) {
			webView = webview;
		}
		public void onShowPress(MotionEvent e) {
		}
		/**
		 * Only the long press acts. The other callbacks return false, and the detector's result is
		 * ignored by the touch listener anyway.
		 */
		public void onLongPress(MotionEvent e) {
			webView.onLongClick(webView);
		}

		public boolean onDown(MotionEvent e) {
			return (false);
		}
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return (false);
		}
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return (false);
		}
		public boolean onSingleTapUp(MotionEvent e) {
			return (false);
		}
	}

	static class FocusTouchListener implements View.OnTouchListener {
		final GestureDetector detector;

		FocusTouchListener(WebView webview, GestureDetector gesturedetector) {
			webView = webview;
			detector = gesturedetector;
		}
		public boolean onTouch(View view, MotionEvent event) {
			// Taking focus on touch lets later key presses reach onKeyDown.
			if (!view.hasFocus()) {
				view.requestFocus();
			}
			detector.onTouchEvent(event);
			// With no caller listener it returns false, so the platform WebView still handles the
			// touch itself.
			return ((webView.touchListener == null) ? false : webView.touchListener.onTouch(view, event));
		}
		final WebView webView;
	}

	static class BlankPageClient extends WebViewClient {
		final OnWebViewLoadListener callback;

		BlankPageClient(WebView webview, OnWebViewLoadListener onwebviewloadlistener) {
			webView = webview;
			callback = onwebviewloadlistener;
		}
		public void onPageFinished(android.webkit.WebView view, String url) {
			// The client is removed first so that no further page loads reach this handler. The
			// callback sees the view before it is destroyed.
			webView.setWebViewClient(null);
			if (callback != null) {
				callback.onPageLoaded(webView);
			}
			WebView.destroyWebView(webView);
		}
		final WebView webView;
	}
}
