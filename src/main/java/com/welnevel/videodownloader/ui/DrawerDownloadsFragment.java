/*
 * Builds the navigation drawer's download list from two sources: the activity's shared
 * DownloadListAdapter of pending items and a DownloadCursorAdapter over completed downloads.
 * refreshList arranges them in a SectionAdapter with a header per section, followed by either the
 * data or an empty placeholder. Two DataSetObservers rebuild that list when either source goes
 * from empty to non-empty or back. While the fragment is resumed, RefreshHandler repeatedly asks
 * the current list adapter to redraw and retries the completed-downloads query until it yields a
 * cursor. Item clicks are routed by view type, and the save, detail and open actions ask for
 * storage write permission.
 */
package com.welnevel.videodownloader.ui;

import android.Manifest;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.canelmas.let.AskPermission;
import com.welnevel.videodownloader.adapter.DownloadListAdapter;
import com.welnevel.videodownloader.adapter.section.SectionAdapter;
import com.welnevel.videodownloader.providers.downloads.DownloadsQuery;
import com.welnevel.videodownloader.providers.downloads.ui.DownloadCursorAdapter;
import com.welnevel.videodownloader.providers.downloads.ui.DownloadItem;
import com.welnevel.videodownloader.view.DownloadView;

import java.lang.ref.WeakReference;

import videodownloader.R;

public class DrawerDownloadsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public RefreshHandler refreshHandler = new RefreshHandler(this);
    private ListView listView;
    private DownloadListAdapter adapter;
    @Nullable
    private DownloadCursorAdapter downloadsAdapter;
    /**
     * Rebuilds the list only when the pending count crosses zero, for example 0 to 3 or 3 to 0,
     * because only then does the section switch between the placeholder and the adapter; a change
     * from 3 to 5 is left to the adapter itself.
     */
    private DataSetObserver adapterObserver = new DataSetObserver() {
        private int count;

        @Override
        public void onChanged() {
            int count = adapter.getCount();
            if ((this.count == 0 && count != 0) || (count == 0 && this.count != 0)) {
                refreshList();
            }
            this.count = count;
        }
    };
    /**
     * Same zero-crossing rule as adapterObserver, applied to the completed-downloads adapter.
     */
    private DataSetObserver downloadsObserver = new DataSetObserver() {
        private int count;

        @Override
        public void onChanged() {
            super.onChanged();

            int count = downloadsAdapter.getCount();
            if ((this.count == 0 && count != 0) || (count == 0 && this.count != 0)) {
                refreshList();
            }
            this.count = count;
        }
    };
    private DownloadView pendingDownloadView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloads_sliding, container, false);
        listView = ((ListView) view.findViewById(R.id.fragment_downloads_sliding_list));
        listView.setOnItemClickListener(this);
        return view;
    }

    /**
     * The cursor is loaded and the drawer adapter bound before refreshList, so its first build
     * shows whichever sources are already available.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadDownloadsCursor();
        bindDrawerAdapter();
        refreshList();
    }

    private void bindDrawerAdapter() {
        adapter = ((MainActivity) getActivity()).getDownloadsAdapter().getAdapter();
        adapter.registerDataSetObserver(adapterObserver);
    }

    /**
     * Queries only completed downloads; when the query returns null, downloadsAdapter stays null
     * and RefreshHandler retries on each tick.
     */
    private void loadDownloadsCursor() {
        Cursor downloadQuery = new DownloadsQuery(
                getActivity().getContentResolver(),
                getActivity().getPackageName())
                .query(new DownloadsQuery.QueryBuilder()
                        .setOnlyCompleted(true));

        if (downloadQuery != null) {
            this.downloadsAdapter = new DownloadCursorAdapter(getActivity(), downloadQuery);
            downloadsAdapter.registerDataSetObserver(downloadsObserver);
        }
    }

    /**
     * Starts the one-second refresh loop and shows a detail view that was requested while the
     * fragment was not resumed, then clears it so it is shown only once.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshHandler.scheduleRefresh(1000);
        if (pendingDownloadView != null) {
            pendingDownloadView.showDetails();
        }
        pendingDownloadView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshHandler.cancelRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches the observer and hands the adapter a null cursor, so it no longer uses the
        // query's cursor.
        if (downloadsAdapter != null && downloadsObserver != null) {
            downloadsAdapter.unregisterDataSetObserver(downloadsObserver);
            downloadsAdapter.changeCursor(null);
        }

        if (adapter != null && adapterObserver != null) {
            adapter.unregisterDataSetObserver(adapterObserver);
        }

        refreshHandler.cancelRefresh();
    }

    /**
     * Builds a fresh SectionAdapter on each call and installs it on the list, so the layout
     * reflects the two source counts at the moment of the call.
     */
    private void refreshList() {
        SectionAdapter sectionAdapter = new SectionAdapter();
        sectionAdapter.addView(createHeader(getString(R.string.drawer_downloads_ready), listView));

        if (adapter == null || adapter.getCount() == 0) {
            sectionAdapter.addView(createEmptyView(R.string.no_pending_downloads, listView));
        } else {
            sectionAdapter.addAdapter(adapter);
        }

        sectionAdapter.addView(createHeader(getString(R.string.drawer_downloads_downloaded), listView));

        if (downloadsAdapter == null || downloadsAdapter.getCount() == 0) {
            sectionAdapter.addView(createEmptyView(R.string.no_downloads, listView));
        } else {
            sectionAdapter.addAdapter(downloadsAdapter);
        }

        listView.setAdapter(sectionAdapter);
    }

    private View createHeader(@StringRes String text, ViewGroup root) {
        TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.view_drawer_header, root, false);
        textView.setText(text);
        return textView;
    }

    private View createEmptyView(@StringRes int textId, ViewGroup root) {
        TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.listitem_empty_view_no_downloads, root, false);
        textView.setText(textId);
        return textView;
    }

    /**
     * For the save and options buttons, the clicked view's grandparent is taken as the
     * DownloadView or DownloadItem that owns it; other clicks are routed by the row's own type.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (view.getId() == R.id.download_save) {
            saveDownload((DownloadView) view.getParent().getParent());
        } else if (view.getId() == R.id.download_options) {
            ((DownloadItem) view.getParent().getParent()).showOptions();
        } else if (view instanceof DownloadView) {
            showDownloadDialog((DownloadView) view);
        } else if (view instanceof DownloadItem) {
            openFileIntent((DownloadItem) view);
        }
    }

    @AskPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void openFileIntent(DownloadItem item) {
        item.openFile();
    }

    @AskPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void saveDownload(DownloadView view) {
        view.save();
    }

    /**
     * Detail views need a resumed fragment; otherwise the view is parked in pendingDownloadView
     * for onResume, and a later request replaces an earlier one.
     */
    @AskPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showDownloadDialog(DownloadView view) {
        if (isResumed()) view.showDetails();
        else pendingDownloadView = view;
    }

    /**
     * Uses a single self-reposting message. scheduleRefresh posts it only when none is queued, so
     * repeated calls do not start parallel loops, and cancelRefresh removes it to stop the loop.
     * The fragment is held weakly; once it is gone, a message does nothing and is not reposted.
     */
    static class RefreshHandler extends Handler {
        private WeakReference fragmentRef;
        private long refreshDelay;

        public RefreshHandler(DrawerDownloadsFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @UiThread
        boolean isRefreshPending() {
            return hasMessages(42);
        }

        @UiThread
        void scheduleRefresh(long timeDelay) {
            if (!isRefreshPending()) {
                refreshDelay = timeDelay;
                removeMessages(42);
                sendEmptyMessageDelayed(42, refreshDelay);
            }
        }

        @UiThread
        void cancelRefresh() {
            removeMessages(42);
        }

        /**
         * Redraws the list and reposts itself after refreshDelay. If the completed-downloads
         * cursor is still missing, it retries the query and rebuilds the list once the query
         * succeeds.
         */
        @Override
        public void handleMessage(Message msg) {
            DrawerDownloadsFragment fragment = ((DrawerDownloadsFragment) fragmentRef.get());
            if (fragment != null) {
                BaseAdapter baseAdapter = ((BaseAdapter) fragment.listView.getAdapter());
                if (baseAdapter != null) baseAdapter.notifyDataSetChanged();
                sendEmptyMessageDelayed(42, refreshDelay);

                if (fragment.downloadsAdapter == null) {
                    fragment.loadDownloadsCursor();
                    if (fragment.downloadsAdapter != null)
                        fragment.refreshList();
                }
            }
        }
    }
}
