package com.pelrezo.videocatcher;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * One download caught by the proxy. States: 0 running, 1 complete, 2 error, 3 deleted, 4 copying.
 */
public interface IDownload extends IInterface {

    /**
     * One of the state numbers in the type comment.
     */
    int getState() throws RemoteException;

    /** The error of state 2, null otherwise. */
    String getErrorMessage() throws RemoteException;

    /** -1 while the size is unknown. */
    long getTotalBytes() throws RemoteException;

    /**
     * Compare with getTotalBytes only once that is no longer -1.
     */
    long getDownloadedBytes() throws RemoteException;

    /** Bytes per second. */
    long getSpeed() throws RemoteException;

    /** Time of the last change, in milliseconds since the epoch. */
    long getLastModified() throws RemoteException;

    /** The media URL. */
    String getUrl() throws RemoteException;

    /**
     * An empty MIME type keeps the download out of the completed-downloads list.
     */
    String getMimeType() throws RemoteException;

    /** The title of the page the download came from, null until known. */
    String getTitle() throws RemoteException;

    String getFileName() throws RemoteException;

    /** Where the data is. */
    String getFilePath() throws RemoteException;

    /** The URL of the page the download came from, null until known. */
    String getPageUrl() throws RemoteException;

    /** The path of the saved copy, null when none is asked for. */
    String getSavedPath() throws RemoteException;

    /** The name offered for the saved copy. */
    String getDestination() throws RemoteException;

    /** Saves a copy at path once the data is complete; "" drops the saved copy. */
    void setSavedPath(String path) throws RemoteException;

    /** Sets the page URL and title. */
    void setPage(String url, String title) throws RemoteException;

    void start() throws RemoteException;

    /** Stops the download and deletes its data. */
    void cancel() throws RemoteException;

    /**
     * The listener stays registered until removed, including after event 5 unless it removes
     * itself.
     */
    void addListener(DownloadStateListener listener) throws RemoteException;

    void removeListener(DownloadStateListener listener) throws RemoteException;

    /**
     * The service removes its listener before closing each download.
     */
    void close() throws RemoteException;
}
