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

import com.welnevel.videodownloader.d.RemoteAdapter;
import com.welnevel.videodownloader.preferences.AppPreferences;
import com.welnevel.videodownloader.view.WebView;

import videodownloader.R;

//远程代理
public class ModeRemoteFragment extends Fragment {

	/**
	 * Shows how to reach the proxy from another device on the same Wi-Fi, by IP address and port.
	 */
	@Bind(R.id.remote_howto) protected TextView mHowTo;
	@Bind(R.id.remote_icon) protected View mIcon;
	@Bind(R.id.remote_message) protected TextView mMessage;

	protected RemoteAdapter remoteAdapter;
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
		// Uses the container's context, so the fragment must be inflated into a parent view.
		Context context = container.getContext();
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return view;
	}

	@SuppressLint("NewApi")
	protected void initViews() {
		mHowTo.setText(Html.fromHtml(getString(R.string.howto_remote_session)));
		mHowTo.setMovementMethod(LinkMovementMethod.getInstance());
		remoteAdapter = new RemoteAdapter(getActivity(), AppPreferences.getRemoteSessionSetting(), 3);
		// Requires the host to be an AppCompatActivity with a support action bar set, as
		// MainActivity does in onCreate.
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(R.string.menu_remote_session);
	}

	protected void updateStatus() {
		//WiFi是否已连接
		if (isWifiConnected()) {
			mIcon.setEnabled(true);
			String format = getString(R.string.message_remote_session);
			String ipAddress3 = getIpAddress2();
			String format3 = String.format(format, ipAddress3, WebView.getProxy().getPort());
			mMessage.setText(format3);
			mHowTo.setVisibility(View.VISIBLE);
		} else {
			mIcon.setEnabled(false);
			mHowTo.setVisibility(View.GONE);
			mMessage.setText(getString(R.string.message_remote_session_no_wifi));
		}
	}

	//注册网络接收器
	protected void registerNetworkReceiver(boolean registered) {
		// Idempotent either way: the receiver is registered only if absent and unregistered only
		// if present.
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
		// Started on resume and stopped on pause, together with the connectivity receiver, so
		// nothing runs while hidden.
		remoteAdapter.start();
		registerNetworkReceiver(true);
		// Called directly because the receiver may not fire until connectivity changes.
		updateStatus();
	}

	protected boolean isWifiConnected() {
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo.isConnected();
	}

	protected String getIpAddress2() {

		int connectionInfo;
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// WifiInfo packs the IPv4 address with the first octet in the low byte, so octets are read
		// from bit 0 upward; e.g. 0x0100A8C0 gives 192.168.0.1.
		connectionInfo = wifiInfo.getIpAddress();

		int bf = 255;
		int byte0 = connectionInfo & bf;
		Integer integer1 = byte0;
		Integer integer = integer1;

		int shiftValue = (connectionInfo >> 8) & bf;
		Integer integer2 = shiftValue;
		integer1 = integer2;

		int bitOffset2 = 16;
		shiftValue = (connectionInfo >> bitOffset2) & bf;
		Integer integer3 = shiftValue;
		integer2 = integer3;

		int bitOffset3 = 24;
		// The mask drops the sign bits that an arithmetic shift copies in when the top octet is
		// 128 or more.
		shiftValue = (connectionInfo >> bitOffset3) & bf;
		integer3 = shiftValue;

		String format = "%d.%d.%d.%d";
		String ipAddressStr = String.format(format, integer, integer1, integer2, integer3);

		return	ipAddressStr;
	}

	protected class BroadcastNetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any connectivity change re-evaluates Wi-Fi and rewrites the address shown.
			updateStatus();
		}
	}

}
