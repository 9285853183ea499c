package com.pelrezo.videocatcher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * A client of the proxy service: told of each new download, and of a failed licence check that
 * ends the service.
 */
public abstract class DownloadListenerStub extends Binder implements IInterface {

    public abstract void onDownloadAdded(IDownload download) throws RemoteException;

    public abstract void onLicenseFailed() throws RemoteException;

    @Override
    public IBinder asBinder() {
        // The stub is its own binder, like DownloadServiceStub.
        return this;
    }
}
