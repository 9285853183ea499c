package com.pelrezo.videocatcher.util;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Keeps Wi-Fi up in the given mode while a remote session is open, when the setting asks for it.
 */
public class ProxyStatusMonitor {

    private final WifiManager.WifiLock wifiLock;
    private final boolean keepWifi;

    public ProxyStatusMonitor(Context context, boolean keepWifi, int wifiMode) {
        this.keepWifi = keepWifi;
        // Taken from the application context so the lock does not hold on to an activity.
        this.wifiLock = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(wifiMode, "remote session");
    }

    public void start() {
        // The isHeld check keeps repeated starts from acquiring the reference-counted lock more
        // than once.
        if (keepWifi && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    public void stop() {
        // stop may run without a start. Releasing a lock that is not held would throw.
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }
}
