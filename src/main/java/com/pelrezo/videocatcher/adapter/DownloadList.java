package com.pelrezo.videocatcher.adapter;

import android.content.Context;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelrezo.videocatcher.IDownload;
import com.pelrezo.videocatcher.view.DownloadItemView;
import com.pelrezo.videocatcher.view.InflatedDownloadItemView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The downloads of one section, newest first unless sorted otherwise.
 */
public class DownloadList extends BaseAdapter {

    private final Context context;
    private final ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
    /**
     * A new list is ordered newest first, and each change notifies at once until
     * setNotifyOnChange(false).
     */
    private SortOrder sortOrder = SortOrder.BY_DATE;
    private boolean notifyOnChange = true;

    public DownloadList(Context context) {
        this.context = context;
    }

    public int indexOf(IDownload download) {
        for (int i = 0; i < items.size(); i++) {
            // The match is by identity, so a different object for the same download is not found.
            if (items.get(i).download == download) {
                return i;
            }
        }
        return -1;
    }

    public void add(DownloadItem item) {
        items.add(item);
        // The whole list is re-sorted on each add; a later change in a download's size or date
        // does not move it.
        sort();
        changed();
    }

    public void removeDownload(DownloadItem item) {
        items.remove(item);
        changed();
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
        sort();
        changed();
    }

    /**
     * While off, changes are shown only at the next notifyDataSetChanged.
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    @Override
    public void notifyDataSetChanged() {
        // Any notification turns notifying back on, so a batch made with it off ends at the first
        // notifyDataSetChanged.
        notifyOnChange = true;
        super.notifyDataSetChanged();
    }

    private void changed() {
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    private void sort() {
        Collections.sort(items, new Comparator<DownloadItem>() {
            @Override
            public int compare(DownloadItem a, DownloadItem b) {
                try {
                    switch (sortOrder) {
                    case BY_SIZE:
                        // Sizes and dates sort largest or newest first; types sort ascending, with
                        // a null type compared as "null".
                        return Long.compare(b.download.getTotalBytes(), a.download.getTotalBytes());
                    case BY_TYPE:
                        return String.valueOf(a.download.getMimeType()).compareTo(String.valueOf(b.download.getMimeType()));
                    default:
                        return Long.compare(b.download.getLastModified(), a.download.getLastModified());
                    }
                } catch (RemoteException e) {
                    // A failed remote read makes the two downloads compare as equal.
                    return 0;
                }
            }
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a DownloadItemView is recycled; any other convert view is replaced with a new one.
        DownloadItemView view = convertView instanceof DownloadItemView ? (DownloadItemView) convertView
                : InflatedDownloadItemView.create(context);
        view.bindDownload(items.get(position).download);
        return view;
    }
}
