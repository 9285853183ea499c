package com.welnevel.videodownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welnevel.videodownloader.util.PackageUtils;

public class InstallReceiver extends BroadcastReceiver {
	private final String TAG = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.getAction();
		PackageUtils.installationReceiverCallback(context, getClass(), false);
	}
	
	
}
