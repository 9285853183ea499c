package com.pelrezo.videocatcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * What the Android host and the network do for the app under Robolectric: the host creates
 * ProxyService_ when a screen binds to it, and an origin server on the loopback serves pages.
 */
public class Host {

    public static ServiceController<ProxyService_> startProxyService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ProxyService_> controller = Robolectric.buildService(ProxyService_.class).create();
        // Registers ProxyService_'s binder so a screen's bindService gets it without a real host;
        // onBind runs once, here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService_.class),
                controller.get().onBind(new Intent(app, ProxyService_.class)));
        return controller;
    }

    public static HttpServer startOrigin(String type, byte[] body) throws IOException {
        return startOrigin(type, body, 0);
    }

    /**
     * Serves body with the given type at every path, after answering 500 to the first failures
     * requests.
     */
    public static HttpServer startOrigin(final String type, final byte[] body, final int failures) throws IOException {
        // Port 0 takes any free port; url() reads the chosen one back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            // Counts every request, failed ones included, for the lifetime of this server.
            private int served;

            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (served++ < failures) {
                    // A length of -1 sends no body.
                    exchange.sendResponseHeaders(500, -1);
                } else {
                    exchange.getResponseHeaders().add("Content-Type", type);
                    // The exact length is sent, so the client sees a fixed Content-Length.
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer origin, String path) {
        return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
    }

    /**
     * A GET through the app's proxy, as the web view sends it; returns the body.
     */
    public static byte[] fetchThroughProxy(String url) throws IOException {
        // The proxy address is the one the app's web view uses.
        org.apache.http.HttpHost proxy = com.pelrezo.videocatcher.view.WebView.getProxy();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHostName(), proxy.getPort())));
        // HttpURLConnection throws here on an error status, so a 500 surfaces as an IOException.
        return connection.getInputStream().readAllBytes();
    }

    /**
     * Runs the main looper until condition holds, for at most ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs callbacks posted to the main looper; the sleep gives background threads
            // time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle, so work posted as the condition came true has run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
