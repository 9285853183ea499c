package com.pelrezo.videocatcher;

import android.content.Context;
import android.os.RemoteException;

import com.pelrezo.videocatcher.adapter.DownloadAdapter;
import com.pelrezo.videocatcher.adapter.DownloadItem;
import com.pelrezo.videocatcher.adapter.DownloadList;
import com.pelrezo.videocatcher.adapter.MimeTypeSection;

/**
 * The downloads of the panel, one section a MIME type.
 */
public class DownloadController {

    private final Context context;
    private final DownloadAdapter adapter;

    public DownloadController(Context context) {
        this.context = context;
        this.adapter = new DownloadAdapter(context);
    }

    /**
     * Adds download to the section of its MIME type, made when missing, and returns that list.
     */
    public DownloadList getListFor(IDownload download) {
        String mimeType;
        try {
            // A failed remote call puts the download in the section for a null MIME type.
            mimeType = download.getMimeType();
        } catch (RemoteException e) {
            mimeType = null;
        }
        int index = adapter.indexOfMimeType(mimeType);
        if (index == -1) {
            adapter.addSection(new MimeTypeSection(mimeType, new DownloadList(context)));
            // Looked up again after adding so the code does not depend on where addSection puts
            // the section.
            index = adapter.indexOfMimeType(mimeType);
        }
        // Only MimeTypeSection items are added here, so the cast holds for every index.
        DownloadList list = ((MimeTypeSection) adapter.getItem(index)).getDownloadList();
        // Calling again for a download already listed adds nothing and returns the same list.
        if (list.indexOf(download) == -1) {
            list.add(new DownloadItem(download));
        }
        return list;
    }

    public void clearAdapter() {
        adapter.clear();
    }

    public DownloadAdapter getDownloadAdapter() {
        return adapter;
    }

    /**
     * The downloads in all sections.
     */
    public int getCount() {
        int count = 0;
        // Sums over sections, e.g. 2 video and 3 audio downloads give 5.
        for (int i = 0; i < adapter.getCount(); i++) {
            count += ((MimeTypeSection) adapter.getItem(i)).getDownloadList().getCount();
        }
        return count;
    }
}
