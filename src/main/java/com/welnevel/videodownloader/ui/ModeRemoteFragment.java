/*
 * Shows how to use the app's proxy from another device on the same Wi-Fi network. While resumed,
 * it runs a RemoteAdapter and listens for connectivity broadcasts. Each broadcast, and each
 * resume, rebuilds the status text from the current Wi-Fi state, the device IP address and the
 * proxy port. onPause stops the adapter and drops the receiver, pairing with onResume.
 */
package com.welnevel.videodownloader.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.welnevel.videodownloader.util.RemoteAdapter;
import com.welnevel.videodownloader.preferences.AppPreferences;
import com.welnevel.videodownloader.view.WebView;

import videodownloader.R;

//远程代理
public class ModeRemoteFragment extends Fragment {

	@Bind(R.id.remote_howto) protected TextView mHowTo;
	@Bind(R.id.remote_icon) protected View mIcon;
	@Bind(R.id.remote_message) protected TextView mMessage;

	protected RemoteAdapter remoteAdapter;
	/**
	 * Non-null exactly while registered; registerNetworkReceiver relies on this to avoid
	 * registering twice or unregistering a receiver it never registered.
	 */
	protected ModeRemoteFragment.BroadcastNetworkReceiver networkReceiver;
	private ConnectivityManager connectivityManager;
	private WifiManager wifiManager;
	private ActionBar actionBar;

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_remote, container, false);
		ButterKnife.bind(this, view);
		// System services come from the container's context, so this fragment must be inflated
		// into a parent view.
		Context context = container.getContext();
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return view;
	}

	@SuppressLint("NewApi")
	protected void initViews() {
		// The how-to text is HTML; LinkMovementMethod makes its links tappable.
		mHowTo.setText(Html.fromHtml(getString(R.string.howto_remote_session)));
		mHowTo.setMovementMethod(LinkMovementMethod.getInstance());
		remoteAdapter = new RemoteAdapter(getActivity(), AppPreferences.getRemoteSessionSetting(), WifiManager.WIFI_MODE_FULL_HIGH_PERF);
		// Assumes the host is an AppCompatActivity with a support action bar.
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(R.string.menu_remote_session);
	}

	protected void updateStatus() {
		//WiFi是否已连接
		if (isWifiConnected()) {
			mIcon.setEnabled(true);
			// When connected, the message shows the Wi-Fi IP and the port of the proxy from
			// WebView.getProxy; otherwise the icon is disabled and the how-to hidden.
			mMessage.setText(String.format(getString(R.string.message_remote_session), getIpAddress(),
					WebView.getProxy().getPort()));
			mHowTo.setVisibility(View.VISIBLE);
		} else {
			mIcon.setEnabled(false);
			mHowTo.setVisibility(View.GONE);
			mMessage.setText(getString(R.string.message_remote_session_no_wifi));
		}
	}

	//注册网络接收器
	protected void registerNetworkReceiver(boolean registered) {
		if (registered) {
			if (networkReceiver == null) {
				networkReceiver = new ModeRemoteFragment.BroadcastNetworkReceiver();
				Activity activity = getActivity();
				IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				activity.registerReceiver(networkReceiver, intentFilter);
			}
		} else {
			if (networkReceiver != null) {
				Activity activity = getActivity();
				activity.unregisterReceiver(networkReceiver);
			}
			// Cleared in both cases so a later registration starts fresh.
			networkReceiver = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		remoteAdapter.stop();
		registerNetworkReceiver(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		remoteAdapter.start();
		registerNetworkReceiver(true);
		updateStatus();
	}

	protected boolean isWifiConnected() {
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo.isConnected();
	}

	protected String getIpAddress() {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();

		// WifiInfo holds the IPv4 address with the first octet in the lowest byte, so bytes are
		// read from low to high: 0x0101A8C0 gives 192.168.1.1.
		return String.format("%d.%d.%d.%d", ipAddress & 0xff, (ipAddress >> 8) & 0xff,
				(ipAddress >> 16) & 0xff, (ipAddress >> 24) & 0xff);
	}

	/**
	 * Any connectivity change refreshes the status; the intent's contents are not inspected.
	 */
	protected class BroadcastNetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateStatus();
		}
	}

}
