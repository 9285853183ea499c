package com.pelrezo.videocatcher;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Told of a download's events: the state it entered, or 5 once it is removed.
 */
public interface DownloadStateListener extends IInterface {
    /**
     * Event takes the state numbers of IDownload, plus 5 for removal.
     */
    void onDownloadEvent(IDownload download, int event) throws RemoteException;
}
