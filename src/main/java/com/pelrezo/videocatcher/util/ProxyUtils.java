package com.pelrezo.videocatcher.util;

import android.content.Context;

/**
 * Points the web view's HTTP and HTTPS traffic at a proxy.
 */
public class ProxyUtils {

    public static void setProxy(Context context, String host, int port) {
        // System-wide properties: they reach every connection in the process that uses the default
        // proxy.
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", String.valueOf(port));
    }
}
