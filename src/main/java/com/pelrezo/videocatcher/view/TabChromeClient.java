/*
 * Connects a Tab's web view to the browser UI for page-driven events: JavaScript alert, confirm
 * and beforeunload dialogs, popup windows, geolocation prompts, progress, title and favicon
 * updates, and fullscreen video. Popups go either into a TabPreview laid over the tab or into a
 * new tab from the controller. Without a user gesture the user is asked first, and Allow re-enters
 * onCreateWindow. The fullscreen fields are shared by onShowCustomView and onHideCustomView, and a
 * non-null customView marks that a fullscreen view is showing.
 */
package com.pelrezo.videocatcher.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.pelrezo.videocatcher.R;

class TabChromeClient extends WebChromeClient {

    final Tab tab;

    TabChromeClient(Tab tab) {
        this.tab = tab;
    }

    @Override
    public boolean onJsAlert(android.webkit.WebView view, String url, String message, JsResult result) {
        // The dialog can't be cancelled, so only OK or Cancel settles the JsResult. Returning true
        // tells the WebView that the app shows the dialog itself.
        new AlertDialog.Builder(tab.context).setIcon(android.R.drawable.ic_dialog_info).setTitle(tab.getTitle()).setMessage(message).setPositiveButton(tab.context.getString(android.R.string.ok), new ConfirmJsListener(this, result)).setNegativeButton(tab.context.getString(android.R.string.cancel), new CancelJsListener(this, result)).setCancelable(false).create().show();
        return true;
    }

    @Override
    public boolean onCreateWindow(android.webkit.WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        // If a dialog is requested, only allow max 1
        if (dialog && tab.preview != null) {
            return false;
        }

        // Without a gesture, the prompt listeners keep the message and send it later. True is
        // still returned because a reply will come.
        if (userGesture) {
            // The new window's WebView must be set on this transport before resultMsg is sent.
            android.webkit.WebView.WebViewTransport transport = (android.webkit.WebView.WebViewTransport) resultMsg.obj;

            WebView newWebView = null;
            if (dialog) {
                // tab.preview is set here, so the check above refuses a second dialog window while
                // this one is open.
                tab.preview = new TabPreview(tab, tab.context);
                Tab preview = tab.preview.getTab();
                
                // The preview is laid over the page by adding it to the FrameLayout that holds
                // this web view.
                FrameLayout parent = (FrameLayout) view.getParent();
                parent.addView(tab.preview);
                newWebView = preview.getWebView();
            } else {
                Tab newTab = tab.controller.get().newTab(null);
                newWebView = newTab.getWebView();
            }

            // With no WebView to hand over, false reports that no window was made, and resultMsg
            // is not sent.
            if (newWebView == null) {
                return false;
            }

            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
        } else {
            OnClickListener allow = new AllowPopupListener(this, view, dialog, resultMsg);

            OnClickListener block = new BlockPopupListener(this, resultMsg);

            new AlertDialog.Builder(tab.context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.popup_window_attempt)
                .setPositiveButton(R.string.allow, allow)
                .setNegativeButton(R.string.block, block)
                .setCancelable(false)
                .create()
                .show();
        }

        return true;
    }

    @Override
    public void onCloseWindow(android.webkit.WebView window) {
        // Closes the preview overlay, if there is one, and clears the slot so a later dialog
        // window may open.
        if (tab.preview != null) {
            tab.preview.close();
            tab.preview = null;
        }
    }

    @Override
    public boolean onJsBeforeUnload(android.webkit.WebView view, String url, String message, JsResult result) {
        // Reuses the alert dialog; its OK and Cancel buttons map to confirm and cancel on the
        // JsResult.
        return onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(android.webkit.WebView view, String url, String message, JsResult result) {
        return onJsAlert(view, url, message, result);
    }

    @Override
    public void onProgressChanged(android.webkit.WebView view, int progress) {
        tab.setProgress(progress);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, 
            final GeolocationPermissions.Callback callback) {
        new AlertDialog.Builder(tab.context)
            .setIcon(android.R.drawable.ic_menu_mylocation)
            .setMessage(origin)
            .setPositiveButton(R.string.allow, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Allow passes true for retain, so the choice is kept for the origin. Block
                    // passes false, so the origin will be asked again.
                    callback.invoke(origin, true, true);
                }
            })
            .setNegativeButton(R.string.block, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.invoke(origin, false, false);
                }
            })
            .setCancelable(false)
            .create()
            .show();
    }

    @Override
    public void onReceivedTitle(android.webkit.WebView view, String title) {
        if (tab.eventListener != null) {
            tab.eventListener.onTitleReceived(tab, title);
        }

    }

    @Override
    public void onReceivedIcon(android.webkit.WebView view, Bitmap icon) {
        // faviconSet tells TabWebViewClient.onPageFinished that this page supplied its own icon,
        // so the default does not replace it.
        tab.faviconSet = true;
        tab.favicon = icon;
        if (tab.eventListener != null) {
            tab.eventListener.onFaviconReceived(tab, icon);
        }
        tab.navBar.setIcon(icon);
    }

    /**
     * Fullscreen state: container, callback and view are set together in onShowCustomView, and the
     * container and view are cleared in onHideCustomView.
     */
    private FullscreenContainer customViewContainer;

    private CustomViewCallback customViewCallback;

    private View customView;

    private View loadingView;

    /**
     * The orientation the activity requested before fullscreen, restored on hide.
     */
    private int originalOrientation;

    /**
     * Toggles only the FLAG_FULLSCREEN bit and keeps the other window flags, and setAttributes
     * applies the change. On exit it also resets the custom view's system UI flags; that API
     * arrived in Honeycomb, hence the version check.
     */
    @SuppressLint("NewApi")
    private void setFullscreen(boolean enabled) {

        Activity activity = tab.controller.get().getActivity();
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (enabled) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
            if (customView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                customView.setSystemUiVisibility(0);
            }
        }
        win.setAttributes(winParams);

    }

    /**
     * Passes the activity's current requested orientation, so fullscreen keeps the screen
     * orientation. With no activity the call does nothing.
     */
    @SuppressLint("NewApi")
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        Activity activity = tab.controller.get().getActivity();

        if (activity != null) {
            int orientation = activity.getRequestedOrientation();
            onShowCustomView(view, orientation, callback);
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        Activity activity = tab.controller.get().getActivity();
        // Only one custom view at a time: a second request is dismissed at once through its own
        // callback.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();

        // Wrapped in a FullscreenContainer attached directly to the decor view, so it covers the
        // whole window above the browser layout.
        customViewContainer = new FullscreenContainer(activity, this);
        customViewContainer.addView(view, Tab.FILL_PARAMS);
        decor.addView(customViewContainer, Tab.FILL_PARAMS);

        customView = view;

        setFullscreen(true);
        customViewCallback = callback;
        // Must be read before the next line changes it, or the original orientation would be lost
        // and never restored.
        originalOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(requestedOrientation);
    }


    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }

        Activity activity = tab.controller.get().getActivity();
        setFullscreen(false);
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        decor.removeView(customViewContainer);
        customViewContainer = null;
        customView = null;
        // The WebView is told the view is hidden only after it has been detached.
        customViewCallback.onCustomViewHidden();

        activity.setRequestedOrientation(originalOrientation);
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Inflated on first request and reused for every later one.
        if (loadingView == null) {
            LayoutInflater inflater = LayoutInflater.from(tab.controller.get().getContext());
            loadingView = inflater.inflate(R.layout.view_video_loading_progress, null);
        }
        return loadingView;
    }

}
