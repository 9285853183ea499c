/*
 * Shows how to reach the app's proxy from another device over Wi-Fi. The status shows the device's
 * Wi-Fi IPv4 address and the proxy port while Wi-Fi is connected, and a no-Wi-Fi message
 * otherwise. A connectivity receiver registered in onResume and removed in onPause re-runs
 * refreshStatus on every change. The proxy status monitor is started and stopped in the same two
 * callbacks. setupActionBar must run before onResume because it creates the monitor, and the views
 * and system managers must be assigned before refreshStatus runs.
 */
package com.pelrezo.videocatcher.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.preferences.DownloadPrefs;
import com.pelrezo.videocatcher.util.ProxyStatusMonitor;
import com.pelrezo.videocatcher.view.WebView;

public class ModeRemoteFragment extends Fragment {

    protected TextView statusText;
    protected TextView hintText;
    protected View actionView;
    protected ProxyStatusMonitor proxyMonitor;
    ConnectivityManager connectivityManager;
    WifiManager wifiManager;
    protected BroadcastNetworkReceiver networkReceiver;
    private ActionBar actionBar;

    /**
     * Holds the fragment directly and refreshes its status on every connectivity broadcast.
     */
    public class BroadcastNetworkReceiver extends BroadcastReceiver {

        final ModeRemoteFragment fragment;

        protected BroadcastNetworkReceiver(final ModeRemoteFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            fragment.refreshStatus();
        }

    }

    @SuppressLint("NewApi")
    protected void setupActionBar() {
        hintText.setText(Html.fromHtml(getString(R.string.howto_remote_session)));
        hintText.setMovementMethod(LinkMovementMethod.getInstance());

        // Builds the monitor in high-performance Wi-Fi mode with the remote-session option from
        // the download preferences.
        proxyMonitor = new ProxyStatusMonitor(getActivity(), DownloadPrefs.getRemoteSessionOption(), WifiManager.WIFI_MODE_FULL_HIGH_PERF);
        actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.menu_remote_session);
    }

    protected void refreshStatus() {
        if (isWifiConnected()) {
            // The action view is enabled only while Wi-Fi is connected, because the address shown
            // is only reachable then.
            actionView.setEnabled(true);
            // Fills the message with the dotted Wi-Fi address and the port of the proxy used by
            // WebView.
            statusText.setText(String.format(getString(R.string.message_remote_session), getIpAddress(), WebView
                    .getProxy().getPort()));
            hintText.setVisibility(View.VISIBLE);
        } else {
            actionView.setEnabled(false);
            hintText.setVisibility(View.GONE);
            statusText.setText(getString(R.string.message_remote_session_no_wifi));
        }
    }

    protected void registerNetworkReceiver(final boolean register) {
        if (register) {
            // Registers at most once, so repeated calls never add a second receiver.
            if (networkReceiver == null) {
                networkReceiver = new BroadcastNetworkReceiver(this);
                getActivity().registerReceiver(networkReceiver,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } else {
            if (networkReceiver != null) {
                getActivity().unregisterReceiver(networkReceiver);
            }
            // Cleared in every case, so a later register call creates a fresh receiver.
            networkReceiver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        proxyMonitor.stop();
        registerNetworkReceiver(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        proxyMonitor.start();
        registerNetworkReceiver(true);
        refreshStatus();
    }

    /**
     * Uses the Wi-Fi network's connection state only, so mobile data counts as not connected.
     */
    protected boolean isWifiConnected() {
        return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }

    protected String getIpAddress() {
        // The address comes as an int with the first octet in the lowest byte.
        final int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

        // Masking each shifted byte with 0xff removes sign extension. For example, 0x0101A8C0
        // formats as 192.168.1.1.
        return String
                .format("%d.%d.%d.%d", ipAddress & 0xff, ipAddress >> 8 & 0xff, ipAddress >> 16 & 0xff, ipAddress >> 24
                        & 0xff);
    }

}
