package com.pelrezo.videocatcher.lib;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelrezo.videocatcher.App;
import com.pelrezo.videocatcher.ProxyService;
import com.pelrezo.videocatcher.proxy.ProxyEngine;
import com.pelrezo.videocatcher.proxy.ProxyHost;
import com.pelrezo.videocatcher.util.ErrorReporter;
import com.pelrezo.videocatcher.util.FileUtils;
import com.pelrezo.videocatcher.util.IconResolver;
import com.pelrezo.videocatcher.view.WebView;

import org.apache.http.HttpHost;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The proxy engine: an HTTP proxy on all interfaces that forwards requests, tunnels CONNECT, and
 * keeps every audio or video response it passes on as a download in App.getTempDir().
 */
public class Proxy implements ProxyEngine, Runnable {

    private static final Pattern WHOLE_RANGE = Pattern.compile("bytes 0-(\\d+)/(\\d+|\\*)");

    private final ProxyHost host;
    /**
     * The cached pool gives one thread each to the accept loop, every connection, every tunnel
     * upload and every enqueue.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * host.addDownload is always called on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ServerSocket server;

    public Proxy(ProxyHost host) {
        this.host = host;
    }

    @Override
    public void start() throws IOException {
        // Port 0 takes any free port. The socket is bound before the broadcast, so early
        // connections wait in its backlog.
        server = new ServerSocket(0);
        WebView.setProxy(App.getAppContext(), new HttpHost("localhost", server.getLocalPort()));
        pool.execute(this);
        LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(new Intent(ProxyService.READY_ACTION));
    }

    @Override
    public void stop() {
        try {
            if (server != null) {
                // Closing the socket makes accept() throw, which ends run()'s loop.
                server.close();
            }
        } catch (IOException e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    @Override
    public void release() {
        pool.shutdownNow();
    }

    @Override
    public void run() {
        // accept() errors are ignored; the loop leaves only once the socket is closed.
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                });
            } catch (IOException e) {
                // the server socket was closed
            }
        }
    }

    @Override
    public void enqueue(final Uri src, final Uri dst, final String mimeType) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                File dest = new File(dst.getPath());
                // The length is -1 until the response gives one.
                MediaDownload download = newDownload(src.toString(), mimeType, dest.getName(), -1);
                // The path is set before receive(), so the copy is made as soon as the data is
                // complete.
                download.saveAt(dest.getPath());
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(src.toString())
                            .openConnection(java.net.Proxy.NO_PROXY);
                    // A status of 400 or above is a failure; any other response body is taken as
                    // the data.
                    if (connection.getResponseCode() >= 400) {
                        throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                    }
                    // getContentLength() is -1 when unknown, and receive() then accepts any
                    // length.
                    download.receive(connection.getInputStream(), connection.getContentLength(), null);
                } catch (IOException e) {
                    download.fail(e);
                }
            }
        });
    }

    MediaDownload newDownload(String url, String mimeType, String fileName, long length) {
        // The name is unique in the temp dir, so two downloads of one name never share a file.
        File file = new File(App.getTempDir(), FileUtils.uniqueFileName(App.getTempDir(), fileName));
        final MediaDownload download = new MediaDownload(url, mimeType, fileName, file, length);
        // Posted to the main thread: the download is returned, and may start receiving, before the
        // host has it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                host.addDownload(download);
            }
        });
        return download;
    }

    static boolean isMedia(String mimeType) {
        // Example: "video/mp4" and "audio/mpeg" count as media; "application/ogg" and null do not.
        return mimeType != null && (mimeType.startsWith("video/") || mimeType.startsWith("audio/"));
    }

    /**
     * Whether a Content-Range runs from byte 0 to the end of the file, as a player's first request gets it.
     */
    static boolean isWhole(String range) {
        Matcher m = WHOLE_RANGE.matcher(range == null ? "" : range);
        return m.matches() && (m.group(2).equals("*") || Long.parseLong(m.group(1)) + 1 == Long.parseLong(m.group(2)));
    }

    /**
     * One client connection: one request, closed after its response.
     */
    void serve(Socket client) {
        Socket origin = null;
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            String[] request = readLine(in).split(" ");
            List<String> headers = readHeaders(in);
            OutputStream toClient = client.getOutputStream();
            if ("CONNECT".equals(request[0])) {
                String[] address = request[1].split(":");
                origin = new Socket(address[0], Integer.parseInt(address[1]));
                toClient.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
                toClient.flush();
                // Client-to-origin runs on a pool thread while this thread copies
                // origin-to-client; finally then closes both sockets.
                tunnel(in, origin.getOutputStream());
                copy(origin.getInputStream(), toClient);
                return;
            }
            URL url = new URL(request[1]);
            // With no port in the URL, the scheme's default is used (80 for http).
            origin = new Socket(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
            // The absolute URL becomes the path and query, with an empty path sent as "/".
            // HTTP/1.0 with Connection: close makes the origin end the response by closing.
            StringBuilder out = new StringBuilder(request[0]).append(' ').append(url.getFile().length() == 0 ? "/" : url.getFile())
                    .append(" HTTP/1.0\r\n");
            String pageUrl = null, pageTitle = null, saveAt = null;
            long bodyLength = 0;
            for (String header : headers) {
                String name = header.substring(0, header.indexOf(':')).trim();
                String value = header.substring(header.indexOf(':') + 1).trim();
                // The X- headers are URL-decoded, read by the proxy, and never forwarded.
                if (name.equalsIgnoreCase("X-Url")) {
                    pageUrl = URLDecoder.decode(value, "UTF-8");
                } else if (name.equalsIgnoreCase("X-Title")) {
                    pageTitle = URLDecoder.decode(value, "UTF-8");
                } else if (name.equalsIgnoreCase("X-Filename")) {
                    saveAt = URLDecoder.decode(value, "UTF-8");
                } else if (!name.equalsIgnoreCase("Proxy-Connection") && !name.equalsIgnoreCase("Connection")
                        && !name.equalsIgnoreCase("Keep-Alive")) {
                    if (name.equalsIgnoreCase("Content-Length")) {
                        // Exactly Content-Length body bytes are forwarded; without that header no
                        // body is sent.
                        bodyLength = Long.parseLong(value);
                    }
                    out.append(header).append("\r\n");
                }
            }
            out.append("Connection: close\r\n\r\n");
            OutputStream toOrigin = origin.getOutputStream();
            toOrigin.write(out.toString().getBytes("ISO-8859-1"));
            copy(in, toOrigin, bodyLength);
            toOrigin.flush();

            InputStream fromOrigin = new BufferedInputStream(origin.getInputStream());
            String status = readLine(fromOrigin);
            List<String> responseHeaders = readHeaders(fromOrigin);
            StringBuilder response = new StringBuilder(status).append("\r\n");
            String mimeType = null, disposition = null, range = null;
            long length = -1;
            for (String header : responseHeaders) {
                String name = header.substring(0, header.indexOf(':')).trim();
                String value = header.substring(header.indexOf(':') + 1).trim();
                if (name.equalsIgnoreCase("Content-Type")) {
                    // Parameters are stripped, so "video/mp4; codecs=x" is tested as "video/mp4".
                    mimeType = IconResolver.stripParameters(value, null).trim();
                } else if (name.equalsIgnoreCase("Content-Length")) {
                    length = Long.parseLong(value);
                } else if (name.equalsIgnoreCase("Content-Disposition")) {
                    disposition = value;
                } else if (name.equalsIgnoreCase("Content-Range")) {
                    range = value;
                }
                // Response headers pass through unchanged except Connection, which becomes close.
                if (!name.equalsIgnoreCase("Connection")) {
                    response.append(header).append("\r\n");
                }
            }
            response.append("Connection: close\r\n\r\n");
            toClient.write(response.toString().getBytes("ISO-8859-1"));
            // Example: "HTTP/1.1 206 Partial Content" gives "206".
            String code = status.split(" ")[1];
            // Only a GET with a media type and the whole body is kept: 200, or 206 from byte 0 to
            // the end. Other partial responses, such as a seek, are just passed on.
            if ("GET".equals(request[0]) && (code.equals("200") || code.equals("206") && isWhole(range)) && isMedia(mimeType)) {
                MediaDownload download = newDownload(url.toString(), mimeType, fileName(url, disposition, mimeType), length);
                download.setPage(pageUrl, pageTitle);
                if (saveAt != null) {
                    download.saveAt(saveAt);
                }
                try {
                    // receive() also forwards the data to the client, and keeps reading if the
                    // client leaves.
                    download.receive(fromOrigin, length, toClient);
                } catch (IOException e) {
                    download.fail(e);
                }
            } else {
                copy(fromOrigin, toClient);
            }
        } catch (Exception e) {
            // Any failure is only reported; finally still closes both sockets.
            ErrorReporter.getInstance().report(e);
        } finally {
            close(client);
            if (origin != null) {
                close(origin);
            }
        }
    }

    /**
     * The name from Content-Disposition, else the URL's last path segment, with an extension for
     * the MIME type when it has none.
     */
    static String fileName(URL url, String disposition, String mimeType) {
        String name = null;
        if (disposition != null && disposition.contains("filename=")) {
            // Example: 'attachment; filename="clip.mp4"; size=5' gives "clip.mp4"; 9 is the length
            // of "filename=".
            name = disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").split(";")[0].trim();
        }
        if (name == null || name.length() == 0) {
            String path = url.getPath();
            name = path.substring(path.lastIndexOf('/') + 1);
        }
        // Only the last path part is kept, e.g. "../x/clip.mp4" gives "clip.mp4".
        name = new File(name).getName();
        if (name.length() == 0) {
            // A URL path ending in '/' leaves no name, so the host name is used.
            name = url.getHost();
        }
        if (!name.contains(".")) {
            // "bin" is used when no extension is known for the type.
            name += "." + IconResolver.extensionForMimeType(mimeType, "bin");
        }
        return name;
    }

    /**
     * Copies the client's side of a tunnel to the origin on its own thread.
     */
    private void tunnel(final InputStream from, final OutputStream to) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    copy(from, to);
                    // Closing the origin's output ends the upload side of the tunnel.
                    to.close();
                } catch (IOException e) {
                    // either side closed the tunnel
                }
            }
        });
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            // Flushing each chunk passes streamed data on without waiting for buffers to fill.
            out.flush();
        }
    }

    private static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[16384];
        int n;
        // Example: a length of 40,000 reads 16,384, 16,384 and 7,232 bytes, and stops early at end
        // of stream.
        while (length > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length))) != -1) {
            out.write(buffer, 0, n);
            length -= n;
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // A line ends at LF; a CR is dropped wherever it appears.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        // End of stream with nothing read throws; end of stream after partial text returns that
        // text.
        if (c == -1 && line.size() == 0) {
            throw new IOException("connection closed");
        }
        // ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged when
        // rewritten.
        return line.toString("ISO-8859-1");
    }

    private static List<String> readHeaders(InputStream in) throws IOException {
        List<String> headers = new ArrayList<String>();
        // Headers end at the first empty line, leaving the body unread in the stream.
        for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
            headers.add(line);
        }
        return headers;
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
