package com.pelrezo.videocatcher;

import android.net.Uri;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The proxy service as its clients bind it.
 */
public interface DownloadService extends IInterface {

    /** Stops the service once no download is active and no client is bound. */
    void quit() throws RemoteException;

    /**
     * The service keeps one listener; a new registration replaces the previous one.
     */
    void registerListener(DownloadListenerStub listener) throws RemoteException;

    void unregisterListener(DownloadListenerStub listener) throws RemoteException;

    /** Downloads src into the file dst. */
    void download(Uri src, Uri dst, String mimeType) throws RemoteException;
}
