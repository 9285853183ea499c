package com.pelrezo.videocatcher.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The MIME type sections; a change in any section's list is a change here too.
 */
public class DownloadAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<MimeTypeSection> sections = new ArrayList<MimeTypeSection>();
    /**
     * One observer is shared by every section's list, so a change in any list redraws this
     * adapter.
     */
    private final DataSetObserver listObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public DownloadAdapter(Context context) {
        this.context = context;
    }

    /**
     * The index of the first section with exactly this MIME type, or -1; a null type matches only
     * a null type.
     */
    public int indexOfMimeType(String mimeType) {
        for (int i = 0; i < sections.size(); i++) {
            if (TextUtils.equals(sections.get(i).mimeType(), mimeType)) {
                return i;
            }
        }
        return -1;
    }

    public void addSection(MimeTypeSection section) {
        sections.add(section);
        // The list keeps notifying this adapter until clear() unregisters it; removing a section
        // by other means would not.
        section.getDownloadList().registerDataSetObserver(listObserver);
        notifyDataSetChanged();
    }

    public void clear() {
        for (MimeTypeSection section : sections) {
            section.getDownloadList().unregisterDataSetObserver(listObserver);
        }
        sections.clear();
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public Object getItem(int position) {
        return sections.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not survive a clear().
        return position;
    }

    /**
     * The section's MIME type, as the panel's gallery shows it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is cast straight to TextView, so it must be one this method inflated.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(sections.get(position).mimeType());
        return view;
    }
}
