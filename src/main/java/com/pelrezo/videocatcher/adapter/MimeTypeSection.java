package com.pelrezo.videocatcher.adapter;

/**
 * The downloads of one MIME type.
 */
public class MimeTypeSection {

    /**
     * The type and its list never change, and DownloadAdapter observes this same list object.
     */
    private final String mimeType;
    private final DownloadList downloadList;

    public MimeTypeSection(String mimeType, DownloadList downloadList) {
        this.mimeType = mimeType;
        this.downloadList = downloadList;
    }

    public String mimeType() {
        return mimeType;
    }

    public DownloadList getDownloadList() {
        return downloadList;
    }
}
