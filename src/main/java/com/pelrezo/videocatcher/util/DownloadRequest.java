package com.pelrezo.videocatcher.util;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A GET sent on a thread of its own, through the proxy when one is set, so the proxy catches
 * what it returns. The listener hears when the response has started; the body is left to the
 * proxy.
 */
public class DownloadRequest {

    private final String url;
    private final DownloadListener listener;
    /**
     * Kept in the order added. Every entry is sent, so adding a name twice sends it twice.
     */
    private final List<BasicHeader> headers = new ArrayList<BasicHeader>();
    private HttpHost proxy;

    public DownloadRequest(String url, DownloadListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public DownloadRequest addHeader(String name, String value) {
        headers.add(new BasicHeader(name, value));
        return this;
    }

    public DownloadRequest addHeaders(List<BasicHeader> headers) {
        this.headers.addAll(headers);
        return this;
    }

    public DownloadRequest setCookies(String cookies) {
        // A null cookie string adds no header.
        return cookies == null ? this : addHeader("Cookie", cookies);
    }

    public DownloadRequest setProxy(HttpHost proxy) {
        this.proxy = proxy;
        return this;
    }

    public DownloadRequest setUserAgent(String userAgent) {
        // A null user agent adds no header, and the connection's default is used.
        return userAgent == null ? this : addHeader("User-Agent", userAgent);
    }

    /**
     * Each call starts a new thread and a new connection.
     */
    public void execute() {
        // Built on the main looper, so the listener always runs on the main thread, whatever
        // thread calls execute.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no proxy set, NO_PROXY connects directly and ignores the http.proxyHost
                    // system properties.
                    Proxy via = proxy == null ? Proxy.NO_PROXY
                            : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHostName(), proxy.getPort()));
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(via);
                    for (BasicHeader header : headers) {
                        connection.addRequestProperty(header.getName(), header.getValue());
                    }
                    // Sends the request and reads only the status line. The body is never read
                    // here.
                    final int code = connection.getResponseCode();
                    final String message = connection.getResponseMessage();
                    // Closed once the status is known, which leaves the body unread.
                    connection.disconnect();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Codes of 400 and above count as failures and carry the code and
                            // message, for example "404 Not Found".
                            if (code >= 400) {
                                listener.onFailure(new IOException(code + " " + message));
                            } else {
                                // The status line always says HTTP/1.1, whatever version the
                                // server answered with.
                                listener.onStarted(new BasicStatusLine(HttpVersion.HTTP_1_1, code, message));
                            }
                        }
                    });
                } catch (final IOException e) {
                    // A malformed URL is also an IOException, so it reaches onFailure on the main
                    // thread too.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }
}
