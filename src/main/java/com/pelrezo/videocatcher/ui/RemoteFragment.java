/*
 * Gets the connectivity and Wi-Fi services before the parent's onCreate runs. It then inflates
 * fragment_remote when the parent supplies no view, binds the icon and two text views, and sets up
 * the action bar.
 */
package com.pelrezo.videocatcher.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrezo.videocatcher.R;

public final class RemoteFragment
    extends ModeRemoteFragment
{


    private View rootView;

    private void init_() {
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
    }

    private void initViews() {
        actionView = findView(R.id.remote_icon);
        hintText = ((TextView) findView(R.id.remote_howto));
        statusText = ((TextView) findView(R.id.remote_message));
        // Called last, after the three view fields are assigned; an id missing from the layout
        // leaves its field null.
        setupActionBar();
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
            rootView = inflater.inflate(R.layout.fragment_remote, container, false);
        }
        initViews();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs before super.onCreate so both manager fields are set when the parent's
        // onCreate runs. It needs the fragment attached, because it uses getActivity.
        init_();
        super.onCreate(savedInstanceState);
    }


}
