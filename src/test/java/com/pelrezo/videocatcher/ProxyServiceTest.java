package com.pelrezo.videocatcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelrezo.videocatcher.providers.downloads.DownloadsQuery;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProxyServiceTest {

    /**
     * 24 bytes; the range test splits it at byte 10.
     */
    private static final byte[] VIDEO = "0123456789 a short video".getBytes();

    private ServiceController<ProxyService_> service;
    private HttpServer origin;
    private final List<IDownload> added = new ArrayList<IDownload>();
    private DownloadService remote;

    @Before
    public void bind() throws Exception {
        service = Host.startProxyService();
        Application app = RuntimeEnvironment.getApplication();
        // A second, direct bind gives the test its own handle on the service's interface.
        remote = DownloadServiceStub.asInterface(service.get().onBind(new Intent(app, ProxyService_.class)));
        // Every added download is kept; awaitDownload expects exactly one.
        remote.registerListener(new DownloadListenerStub() {
            @Override
            public void onDownloadAdded(IDownload download) {
                added.add(download);
            }

            @Override
            public void onLicenseFailed() {
            }
        });
    }

    @After
    public void stop() {
        service.destroy();
        if (origin != null) {
            origin.stop(0);
        }
    }

    private IDownload awaitDownload(final int state) throws Exception {
        // A second added download keeps this from holding, so the wait times out.
        Host.waitFor(() -> added.size() == 1 && added.get(0).getState() == state);
        return added.get(0);
    }

    @Test
    public void videoThroughProxyBecomesCompletedDownload() throws Exception {
        origin = Host.startOrigin("video/mp4", VIDEO);
        assertArrayEquals(VIDEO, Host.fetchThroughProxy(Host.url(origin, "/clip.mp4")));
        IDownload download = awaitDownload(1);
        assertEquals("video/mp4", download.getMimeType());
        assertEquals("clip.mp4", download.getFileName());
        assertEquals(VIDEO.length, download.getTotalBytes());
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(download.getFilePath()).toPath()));
    }

    @Test
    public void pageThroughProxyPassesWithoutDownload() throws Exception {
        origin = Host.startOrigin("text/html", "<html></html>".getBytes());
        assertArrayEquals("<html></html>".getBytes(), Host.fetchThroughProxy(Host.url(origin, "/")));
        // Runs pending main-looper work once, so a download added in the background would show
        // before the check.
        Host.waitFor(() -> true);
        assertTrue(added.isEmpty());
    }

    @Test
    public void rangeFromTheStartIsCaughtAndALaterPartIsNot() throws Exception {
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            // /part.mp4 answers "bytes 10-23/24" with 14 bytes; any other path "bytes 0-23/24"
            // with all 24.
            int from = exchange.getRequestURI().getPath().equals("/part.mp4") ? 10 : 0;
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (VIDEO.length - 1) + "/" + VIDEO.length);
            exchange.sendResponseHeaders(206, VIDEO.length - from);
            exchange.getResponseBody().write(VIDEO, from, VIDEO.length - from);
            exchange.close();
        });
        origin.start();
        // Only that no download is added is checked, not the body.
        Host.fetchThroughProxy(Host.url(origin, "/part.mp4"));
        Host.waitFor(() -> true);
        assertTrue(added.isEmpty());
        assertArrayEquals(VIDEO, Host.fetchThroughProxy(Host.url(origin, "/whole.mp4")));
        // A 206 from byte 0 is kept as a whole file of 24 bytes.
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(awaitDownload(1).getFilePath()).toPath()));
    }

    @Test
    public void downloadWritesDestination() throws Exception {
        origin = Host.startOrigin("audio/mpeg", VIDEO);
        File dst = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.mp3");
        remote.download(Uri.parse(Host.url(origin, "/song")), Uri.fromFile(dst), "audio/mpeg");
        IDownload download = awaitDownload(1);
        assertEquals(dst.getPath(), download.getSavedPath());
        assertArrayEquals(VIDEO, Files.readAllBytes(dst.toPath()));
    }

    @Test
    public void completedDownloadIsListedAndItsNotificationOpensDownloads() throws Exception {
        origin = Host.startOrigin("video/webm", VIDEO);
        Host.fetchThroughProxy(Host.url(origin, "/movie.webm"));
        IDownload download = awaitDownload(1);
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously, so the test waits for tag "download", id 1.
        Host.waitFor(() -> shadowOf(nm).getNotification("download", 1) != null);
        Cursor cursor = new DownloadsQuery(app.getContentResolver(), app.getPackageName())
                .query(new DownloadsQuery.QueryBuilder().setOnlyCompleted(true));
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(download.getFilePath(), cursor.getString(cursor.getColumnIndex("local_filename")));
        cursor.close();

        // The notification's content intent is delivered to DownloadReceiver by hand.
        Intent broadcast = shadowOf(shadowOf(nm).getNotification("download", 1).contentIntent).getSavedIntent();
        new DownloadReceiver().onReceive(app, broadcast);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("show_downloads", started.getAction());
        assertEquals("com.pelrezo.videocatcher.ui.PhoneActivity", started.getComponent().getClassName());
    }

    @Test
    public void failingOriginGivesErrorState() throws Exception {
        // The first request, the download's own, gets the 500; its status line becomes the error
        // message.
        origin = Host.startOrigin("video/mp4", VIDEO, 1);
        remote.download(Uri.parse(Host.url(origin, "/gone")), Uri.fromFile(new File("/tmp/x")), "video/mp4");
        IDownload download = awaitDownload(2);
        assertEquals("500 Internal Server Error", download.getErrorMessage());
    }

    @Test
    public void notificationBarShowsThePartDownloaded() throws Exception {
        // The latch holds the origin mid-body, so the download sits at 250 of 1000 bytes.
        final CountDownLatch rest = new CountDownLatch(1);
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            // 1000 bytes are declared; 250 are flushed now and 750 after the latch.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[250]);
            exchange.getResponseBody().flush();
            try {
                // The wait is bounded, so the handler thread ends even when the test fails before
                // counting down.
                rest.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            exchange.getResponseBody().write(new byte[750]);
            exchange.close();
        });
        origin.start();
        remote.download(Uri.parse(Host.url(origin, "/big.mp4")),
                Uri.fromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "big.mp4")), "video/mp4");
        Host.waitFor(() -> added.size() == 1 && added.get(0).getDownloadedBytes() == 250);
        // The foreground notification is read after two seconds of main-looper time and must show
        // the 250 bytes read so far.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Bundle extras = shadowOf(service.get()).getLastForegroundNotification().extras;
        // Released before the asserts, so a failing assert leaves no handler blocked.
        rest.countDown();
        assertEquals(100, extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // 250 of 1000 bytes gives 25 of a maximum of 100.
        assertEquals(25, extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void destroyedServiceHearsNoMoreBroadcasts() {
        // Destroyed before the broadcast and ready cleared, so only a receiver left registered
        // could set it again.
        ServiceController<ProxyService_> other = Robolectric.buildService(ProxyService_.class).create().destroy();
        other.get().ready = false;
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcastSync(new Intent(ProxyService.READY_ACTION));
        assertFalse(other.get().ready);
    }
}
