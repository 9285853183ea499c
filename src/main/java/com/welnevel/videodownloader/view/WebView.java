/*
 * A WebView subclass that sends long presses to a weakly held hit-test listener, adds keyboard
 * navigation shortcuts and reaches hidden framework calls through reflection. setup installs its
 * own touch listener on the superclass. That listener feeds every event to a GestureDetector whose
 * long-press callback calls onLongClick. A listener passed by callers is stored and called after
 * the internal work, so it never replaces the internal one. destroyWithCallback installs a client
 * that waits for a blank page to finish loading before destroying the view. A static proxy host,
 * shared by all instances, is stored only after a reachability check.
 */
package com.welnevel.videodownloader.view;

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

import com.welnevel.videodownloader.util.ActivityUtils;
import com.welnevel.videodownloader.util.Reflect;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.apache.http.HttpHost;

public class WebView extends android.webkit.WebView implements View.OnLongClickListener {

    /**
     * Held weakly so this view does not keep the listener alive; onLongClick reads it through
     * get() and skips the callback once it has been cleared.
     */
    private WeakReference<HitTestListener> hitTestListener;
    /**
     * The caller's touch listener; setOnTouchListener stores it here instead of replacing the
     * internal listener installed in setup.
     */
    private View.OnTouchListener touchListener;
    /**
     * When true, onKeyDown returns false for every key and does no navigation.
     */
    private boolean ignoreKey;
    /**
     * Static, so one value is shared by every instance; only setProxy assigns it, after a
     * reachability check.
     */
    private static HttpHost proxy;

    public WebView(Context context) {
        this(context, null, 0);
    }

    public WebView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    /**
     * Both shorter constructors delegate here with null attributes and style 0, so setup runs once
     * per instance.
     */
    public WebView(Context context, AttributeSet attr, int defstyle) {
        super(context, attr, defstyle);
        setup(context);
    }


    /**
     * Private-browsing constructor; it also calls setup so focus and gesture handling match the
     * other constructors.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public WebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        setup(context);
    }

    /***********************************************************************************************
     * public interface
     **********************************************************************************************/

    /**
     * 绑定事件
     */
    public void setOnHitTestResultListener(HitTestListener l) {
        // Wrapping null gives a reference whose get() returns null, which turns the callback off.
        hitTestListener = new WeakReference<HitTestListener>(l);
    }

    @Override
    public boolean onLongClick(View v) {

        // Becomes true only when a listener received a known hit type; the haptic feedback fires
        // in every case.
        boolean result = false;

        HitTestResult r = getHitTestResult();
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        if (r != null) {
            // TEST
            Log.d("@@@", "TYPE = " + r.getType());
            Log.d("@@@", "EXTRA = " + r.getExtra());
        }

        // The listener is held weakly, so it may have been collected while the reference remains.
        HitTestListener listener = (hitTestListener != null) ? hitTestListener.get() : null;
        // UNKNOWN_TYPE means nothing recognised under the press, so no callback is made and false
        // is returned.
        if (r != null && r.getType() != HitTestResult.UNKNOWN_TYPE && listener != null) {
            listener.onHitTest(this, r);
            result = true;
        }


        return result;
    }

    /**
     * HTML 5 video 의 주소경로를 가져온다.
     * 실패시 null 반환.
     */
    public String getHTML5VideoUri() {
        // Reads a static field named mUri through reflection (the receiver is null); any failure,
        // including a missing class, leaves null.
        String r = null;

        try {
            Class c = Class.forName("android.webkit.HTML5VideoViewProxy");
            Object o = Reflect.getField(c, null, "mUri", true);
            if (o != null) r = o.toString();
        } catch (Exception e) {
            // ignore.
        }

        return r;
    }


    @SuppressWarnings("deprecation")
    @Override
    public void addView(View child, int index) {
        // Below Honeycomb a SurfaceView child is set to non-top Z order before it is added; on
        // later versions the child is added unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (child instanceof SurfaceView) {
                // keep the surface from being placed on top of the window
                ((SurfaceView) child).setZOrderOnTop(false);
            }
        }

        super.addView(child, index);
    }


    /***********************************************************************************************
     * private interface
     **********************************************************************************************/

    private void setup(Context context) {
        // 기본적으로 설정
        setFocusable(true);
        setFocusableInTouchMode(true);

        // Only onLongPress does any work; the other callbacks return false.
        final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onLongClick(WebView.this);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }
        });

        // Set on super because the override below only stores a listener. For each event it
        // requests focus if missing, feeds the gesture detector, then returns the caller's result,
        // or false when none is set.
        super.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // should focus
                if (!v.hasFocus()) v.requestFocus();

                // gesture
                gestureDetector.onTouchEvent(event);

                return touchListener == null ? false : touchListener.onTouch(v, event);
            }
        });
    }

    /**
     * Passing null stops delegation but keeps the internal focus and gesture handling.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        touchListener = l;
    }

    public void setIgnoreKey(boolean ignoreKey) {
        this.ignoreKey = ignoreKey;
    }

    /**
     * A NullPointerException thrown by the superclass is swallowed and reported as no focus taken.
     */
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        boolean r = false;

        try {
            r = super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
        } catch (NullPointerException e) {
            // ignore.
        }

        return r;
    }

    /**
     * The order matters: clear the chrome client, install the finishing client, then load
     * about:blank, so destroy runs only after that page finishes. The listener, which may be null,
     * is called before destroy and so still sees a live view.
     */
    public void destroyWithCallback(final PageFinishedListener l) {

        // clears the clients, loads a blank page and destroys the view
        // once that page has finished loading.

        setWebChromeClient(null);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(android.webkit.WebView webView, String url) {
                // Removing this one-shot client before the callback keeps it from staying attached
                // to the view.
                setWebViewClient(null);

                if (l != null) l.onPageLoaded(WebView.this); // callback

                try {
                    // WebView.super calls the framework destroy directly; any exception it throws
                    // is dropped.
                    WebView.super.destroy();
                } catch (Exception e) {
                }
            }

        });

        loadUrl("about:blank");
    }


    /**
     * Non-null URLs go straight to super; destroyWithCallback relies on this for about:blank.
     */
    @Override
    public void loadUrl(String url) {
        // null url is ignored
        if(url == null) return;

        super.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (ignoreKey) return false;

        // Starts true, so a shortcut this method handles reports the key as consumed; every other
        // path returns super's result.
        boolean r = true;
        int meta = event.getMetaState();
        boolean ctrl = (meta & KeyEvent.META_CTRL_ON) != 0;
        boolean shift = event.isShiftPressed();
        boolean fn = (meta & KeyEvent.META_FUNCTION_ON) != 0;
        boolean alt = event.isAltPressed();
        // For example, Ctrl+DPAD_LEFT with history goes back, while plain DPAD_LEFT goes to super.
        // FORWARD acts only with no modifier held.
        boolean noModifier = !(ctrl || shift || fn || alt);

        switch (keyCode) {

            case KeyEvent.KEYCODE_FORWARD:
                if (noModifier && canGoForward()) goForward();
                else r = super.onKeyDown(keyCode, event);
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (ctrl && canGoForward()) goForward();
                else r = super.onKeyDown(keyCode, event);
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (ctrl && canGoBack()) goBack();
                else r = super.onKeyDown(keyCode, event);
                break;

            case KeyEvent.KEYCODE_R:
                if (ctrl) reload();
                else r = super.onKeyDown(keyCode, event);
                break;

            case KeyEvent.KEYCODE_BACK:
                // BACK ignores modifiers: it goes back whenever history allows, otherwise super
                // decides.
                if (canGoBack()) goBack();
                else r = super.onKeyDown(keyCode, event);
                break;

            default:
                r = super.onKeyDown(keyCode, event);
        }

        return r;
    }


    /**
     * getDeclaredMethod looks only on android.webkit.WebView itself; if the lookup or call fails,
     * the failure is silently dropped.
     */
    public void callOnPause() {
        try {
            //webview onPause 실행하기.
            Method m = android.webkit.WebView.class.getDeclaredMethod("onPause");
            m.setAccessible(true);
            m.invoke(this);
        } catch (Exception e) {
        }
    }

    /**
     * Mirrors callOnPause, with the same lookup and the same silent failure.
     */
    public void callOnResume() {
        try {
            // resume entire webview
            Method m = android.webkit.WebView.class.getDeclaredMethod("onResume");
            m.setAccessible(true);
            m.invoke(this);
        } catch (Exception e) {
        }
    }

    /***********************************************************************************************
     * static methods
     * **********************************************************************************************
     */
    public static boolean setProxy(Context context, HttpHost httpHost) {
        // httpHost must be non-null because its host and port are read directly. An unreachable
        // host returns false and keeps the previous proxy.
        if (!ActivityUtils.isReachable(context, httpHost.getHostName(), httpHost.getPort()))
            return false;

        proxy = httpHost;
        return true;
    }

    public static HttpHost getProxy()
    {
        // Null until a setProxy call succeeds.
        return proxy;
    }

    /***********************************************************************************************
     * nested classes and interfaces
     **********************************************************************************************/

    public static interface HitTestListener {
        /**
         * Called from onLongClick with this view, only for known hit types.
         */
        public void onHitTest(WebView v, HitTestResult r);
    }

    public static interface PageFinishedListener {
        /**
         * Called from destroyWithCallback once about:blank has finished loading, before destroy.
         */
        public void onPageLoaded(WebView v);
    }

}
