package com.pelrezo.videocatcher.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.apache.http.HttpHost;

import com.pelrezo.videocatcher.util.ProxyUtils;
import com.pelrezo.videocatcher.util.ReflectUtils;

/**
 * WebView that routes long presses to a weakly held listener, wraps touch listeners, and maps a
 * few keys to navigation.
 */
public class WebView extends android.webkit.WebView implements View.OnLongClickListener {
	/**
	 * Held weakly, so a listener kept nowhere else can be collected and get() then returns null.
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

	public boolean onLongClick(View view) {
		HitTestResult result = getHitTestResult();
		boolean handled = false;

		performHapticFeedback(0);

		if (result != null) {
			Log.d("@@@", "TYPE = " + result.getType());
			Log.d("@@@", "EXTRA = " + result.getExtra());
		}

		// UNKNOWN_TYPE results are not forwarded and the long click is reported as unhandled.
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
	 * Reads a static field of a hidden platform class by reflection; returns null if the class or
	 * field is absent or any lookup fails.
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
		// Before Honeycomb a child SurfaceView is forced below the window so it does not draw over
		// the page.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) && (child instanceof SurfaceView)) {
			((SurfaceView)child).setZOrderOnTop(false);
		}
		super.addView(child, index);
	}
	private void setup(Context context) {
		setFocusable(true);
		setFocusableInTouchMode(true);
		final GestureDetector detector = new GestureDetector(new WebView$1(this));
		// The gesture and focus listener goes to super directly, because the override below only
		// records the caller's listener.
		super.setOnTouchListener(new WebView$2(this, detector));
	}
	@Override
	public void setOnTouchListener(View.OnTouchListener listener) {
		// Never passed to the platform; the internal touch listener forwards each event to it
		// after gesture detection.
		touchListener = listener;
	}
	public void setIgnoreKey(boolean value) {
		ignoreKey = value;
	}
	@Override
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
		boolean value = false;

		try {
			// A NullPointerException from the platform is treated as no focus taken.
			value = super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
		} catch (NullPointerException ex) {
			// ignored; reports no focus taken
		}
		return (value);
	}
	/**
	 * The view is destroyed once about:blank finishes loading, after the callback runs, so it must
	 * not be reused afterwards.
	 */
	public void loadAboutBlank(OnWebViewLoadListener callback) {
		clearing = true;
		setWebChromeClient(null);
		setWebViewClient(new WebView$3(this, callback));
		loadUrl("about:blank");
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While ignoreKey is set, every key returns false without reaching the navigation mapping
		// or the platform.
		boolean value = true;
		boolean handled = false;
		
		if (!ignoreKey) {
			int state = event.getMetaState();
			boolean control = (state & KeyEvent.META_CTRL_ON) != 0;
			boolean shift = event.isShiftPressed();
			boolean function = (state & KeyEvent.META_FUNCTION_ON) != 0;
			boolean alt = event.isAltPressed();
			// True only with no Ctrl, Shift, Fn or Alt held; only KEYCODE_FORWARD requires it.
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
	/**
	 * onPause is looked up by reflection; if it is missing or fails, the call does nothing.
	 */
	public void pauseWebView() {
		try {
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
	 * Returns false and leaves the stored host unchanged if ProxyUtils throws; the host is stored
	 * only after success.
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
	 * Gives the static helper a path to the platform destroy() from another class.
	 */
	private void destroySuper() {
		super.destroy();
	}
}
