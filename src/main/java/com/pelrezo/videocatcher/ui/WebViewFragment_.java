/*
 * Inflates fragment_webview when the parent gives no view and binds the tab bar and view flipper.
 * It runs the parent's delayed resume 2000 ms later on a handler and logs any runtime exception
 * from it instead of crashing.
 */
package com.pelrezo.videocatcher.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.view.TabBar;

public final class WebViewFragment_
    extends BaseFragment
{

    private View rootView;

    private void initViews() {
        tabBar = ((TabBar) findView(R.id.tabbar));
        webViewFlipper = ((ViewFlipper) findView(R.id.webviewFlipper));
        // Runs once both view fields are bound.
        afterViewsCreated();
    }

    public View findView(int id) {
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        }
        initViews();
        return rootView;
    }

    /**
     * Created with the fragment, so it posts to the looper of the thread that built it.
     */
    private Handler handler = new Handler();

    @Override
    public void onDelayedResume() {
        handler.postDelayed(new Runnable() {


            @Override
            public void run() {
                try {
                    // Calls the parent's implementation rather than this override, so the work is
                    // not posted again.
                    WebViewFragment_.super.onDelayedResume();
                } catch (RuntimeException e) {
                    Log.e("WebViewFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }, 2000);
    }

}
