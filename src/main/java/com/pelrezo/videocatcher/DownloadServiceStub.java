package com.pelrezo.videocatcher;

import android.os.Binder;
import android.os.IBinder;

/**
 * The binder side of {@link DownloadService}.
 */
public abstract class DownloadServiceStub extends Binder implements DownloadService {

    /**
     * The same descriptor is used to attach the interface and to look it up.
     */
    private static final String DESCRIPTOR = "com.pelrezo.videocatcher.DownloadService";

    public DownloadServiceStub() {
        attachInterface(this, DESCRIPTOR);
    }

    public static DownloadService asInterface(IBinder binder) {
        // A null binder gives null; queryLocalInterface finds the stub only in its own process.
        return binder == null ? null : (DownloadService) binder.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
