package com.pelrezo.videocatcher.adapter;

/**
 * Orders of a download list.
 */
public enum SortOrder {
    /**
     * BY_DATE is DownloadList's default; size and date both sort descending.
     */
    BY_DATE, BY_SIZE, BY_TYPE
}
