package com.pelrezo.videocatcher.lib;

import android.content.Intent;
import android.os.IBinder;

import com.pelrezo.videocatcher.App;
import com.pelrezo.videocatcher.DownloadStateListener;
import com.pelrezo.videocatcher.IDownload;
import com.pelrezo.videocatcher.util.ErrorReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A response the proxy keeps: its data goes into a file while it is passed on to the client, and
 * on after the client has gone.
 */
class MediaDownload implements IDownload {

    private final String url;
    private final String mimeType;
    private final String fileName;
    private final File file;
    /**
     * Copy-on-write lets fire() iterate while other threads add or remove listeners.
     */
    private final CopyOnWriteArrayList<DownloadStateListener> listeners = new CopyOnWriteArrayList<DownloadStateListener>();

    /**
     * The fields are volatile because the receiving thread writes them while UI code reads them.
     * The state is set to 1 on completion, 2 on failure, 3 on cancel, and 4 while a complete file
     * is being copied.
     */
    private volatile int state;
    private volatile String error;
    private volatile long totalBytes;
    private volatile long downloadedBytes;
    private volatile long speed;
    /**
     * It is set at creation, so a new download sorts as the newest before any data arrives.
     */
    private volatile long lastModified = System.currentTimeMillis();
    private volatile String title;
    private volatile String pageUrl;
    private volatile String savedPath;
    private volatile boolean cancelled;
    private volatile InputStream source;

    MediaDownload(String url, String mimeType, String fileName, File file, long totalBytes) {
        this.url = url;
        this.mimeType = mimeType;
        this.fileName = fileName;
        this.file = file;
        this.totalBytes = totalBytes;
    }

    /**
     * Reads the data into the file, and into client while it takes it.
     */
    void receive(InputStream in, long length, OutputStream client) throws IOException {
        // The stream is kept so that close() can end a blocked read from another thread.
        source = in;
        // A length of -1 means unknown; in that case any amount read counts as complete.
        totalBytes = length;
        long started = System.currentTimeMillis();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[16384];
            int n;
            // cancelled is checked between reads; close() ends a read already in progress.
            while (!cancelled && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                if (client != null) {
                    try {
                        client.write(buffer, 0, n);
                    } catch (IOException e) {
                        client = null; // the client has gone; the download goes on
                    }
                }
                downloadedBytes += n;
                lastModified = System.currentTimeMillis();
                // Example: 2,000,000 bytes after 4,000 ms gives 500,000 bytes/s; max(1, …) avoids
                // dividing by zero within the first millisecond.
                speed = downloadedBytes * 1000 / Math.max(1, lastModified - started);
            }
        } finally {
            // The temp file is closed even when a read or write fails.
            out.close();
        }
        if (cancelled) {
            return;
        }
        // Example: 1,000 of 5,000 bytes throws, and the caller turns that into fail().
        if (totalBytes >= 0 && downloadedBytes < totalBytes) {
            throw new IOException("connection closed after " + downloadedBytes + " of " + totalBytes + " bytes");
        }
        // An unknown length (-1) is replaced by the number of bytes actually read.
        totalBytes = downloadedBytes;
        // A save path set before completion is copied here, on this thread, before state 1 is
        // fired.
        if (savedPath != null) {
            copyToSaved();
        }
        setState(1);
    }

    void fail(Exception e) {
        // After a cancel, the error from the closed stream is not reported.
        if (!cancelled) {
            // String.valueOf turns a null message into the text "null".
            error = String.valueOf(e.getMessage());
            setState(2);
        }
    }

    synchronized void saveAt(String path) {
        savedPath = path;
    }

    /**
     * This is synchronized, so a state change and its event cannot interleave with addListener's
     * catch-up event.
     */
    private synchronized void setState(int newState) {
        state = newState;
        lastModified = System.currentTimeMillis();
        fire(newState);
    }

    private void fire(int event) {
        for (DownloadStateListener listener : listeners) {
            try {
                listener.onDownloadEvent(this, event);
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e);
            }
        }
    }

    /**
     * Copies the data to the saved path, then tells who shows saved downloads.
     */
    private void copyToSaved() throws IOException {
        File dest = new File(savedPath);
        dest.getParentFile().mkdirs();
        InputStream in = new FileInputStream(file);
        OutputStream out = new FileOutputStream(dest);
        try {
            Proxy.copy(in, out);
        } finally {
            in.close();
            out.close();
        }
        // The broadcast is sent only after the copy has finished without error.
        App.getAppContext().sendBroadcast(new Intent("mbfg.intent.action.DOWNLOAD_COMPLETE"));
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public String getErrorMessage() {
        return error;
    }

    @Override
    public long getTotalBytes() {
        return totalBytes;
    }

    @Override
    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    @Override
    public long getSpeed() {
        return speed;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getFilePath() {
        return file.getPath();
    }

    @Override
    public String getPageUrl() {
        return pageUrl;
    }

    @Override
    public String getSavedPath() {
        return savedPath;
    }

    @Override
    public String getDestination() {
        // This is the file name, not the saved path; getSavedPath gives that.
        return fileName;
    }

    /**
     * A complete download is copied at once, a running one when it completes.
     */
    @Override
    public synchronized void setSavedPath(String path) {
        // An empty path unsaves: it deletes the copy unless one is being made (state 4), then
        // forgets the path.
        if (path.length() == 0) {
            if (savedPath != null && state != 4) {
                new File(savedPath).delete();
            }
            savedPath = null;
            lastModified = System.currentTimeMillis();
            return;
        }
        savedPath = path;
        // Only a complete download is copied now; a running one copies at the end of receive, and
        // a failed one never copies.
        if (state == 1) {
            setState(4);
            // The copy runs off the caller's thread: state 4 until it is done, then 1 again, or 2
            // if the copy fails.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        copyToSaved();
                        setState(1);
                    } catch (IOException e) {
                        fail(e);
                    }
                }
            }).start();
        }
    }

    @Override
    public void setPage(String url, String title) {
        // A null argument leaves the current value in place.
        if (url != null) {
            pageUrl = url;
        }
        if (title != null) {
            this.title = title;
        }
    }

    /**
     * The proxy starts each download as it sees it; there is nothing more to start.
     */
    @Override
    public void start() {
    }

    @Override
    public void cancel() {
        // The flag is set before close(), so the read loop exits and fail() ignores the
        // closed-stream error.
        cancelled = true;
        close();
        setState(3);
        // Event 5 follows state 3; it is sent to listeners but never stored as the state.
        fire(5);
    }

    /**
     * A listener added after the download has left state 0 is told the state it is in.
     */
    @Override
    public synchronized void addListener(DownloadStateListener listener) {
        // addIfAbsent means adding the same listener twice sends no second catch-up event.
        if (listeners.addIfAbsent(listener) && state != 0) {
            try {
                listener.onDownloadEvent(this, state);
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e);
            }
        }
    }

    @Override
    public void removeListener(DownloadStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Stops reading and deletes the data.
     */
    @Override
    public void close() {
        try {
            if (source != null) {
                source.close();
            }
        } catch (IOException e) {
            // already closed
        }
        // Only the temp file is deleted, not a copy at the saved path.
        file.delete();
    }

    @Override
    public IBinder asBinder() {
        // No binder is returned; callers use this object directly.
        return null;
    }
}
