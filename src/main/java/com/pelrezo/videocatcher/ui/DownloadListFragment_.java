/*
 * Subclass that fills in DownloadListFragment's fields around its lifecycle. The tab height is
 * read before the parent's onCreate runs. After the parent builds or skips its view, onCreateView
 * supplies the root view, binds the gallery, empty-list view and pager from it, and then calls
 * setupViews.
 */
package com.pelrezo.videocatcher.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import com.pelrezo.videocatcher.R;

public final class DownloadListFragment_ extends DownloadListFragment {

    public DownloadListFragment_() {
    }

    private void loadTabHeight() {
        // getDimension converts the dimension to pixels as a float for the current screen density.
        tabHeight = getActivity().getResources().getDimension(R.dimen.tab_height);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // Runs before super.onCreate, so tabHeight is already set while the parent's onCreate
        // executes.
        loadTabHeight();
        super.onCreate(bundle);
    }

    private View rootView;

    private void bindViews() {
        // Runs only after rootView is set in onCreateView; before that findView returns null for
        // every id.
        mimeGallery = (Gallery) findView(R.id.list_mime);
        noDownloadsView = findView(R.id.list_nodownloads);
        viewPager = (ViewPager) findView(R.id.list_pager);
        setupViews();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // When the parent supplies no view, the pager layout is inflated without attaching it,
        // since the fragment manager attaches the returned view itself.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_download_pager, container, false);
        }
        // Binding must follow the rootView assignment because findView reads rootView.
        bindViews();
        return rootView;
    }

    public View findView(final int id) {
        return (rootView == null) ? null : rootView.findViewById(id);
    }

}
