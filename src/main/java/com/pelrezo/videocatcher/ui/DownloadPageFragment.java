/*
 * Concrete list page that inflates its own layout, because the base onCreateView returns null. It
 * then wires the list and the optional sort and clear buttons to the base class's dialogs and item
 * selection.
 */
package com.pelrezo.videocatcher.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.adapter.DownloadItem;

public final class DownloadPageFragment extends BasePageFragment {

	/**
	 * Root of the inflated layout; findView returns null until onCreateView sets it.
	 */
	private View rootView;

	private void bindViews() {
		listView = (ListView) findView(R.id.list);
		View btnSort = findView(R.id.button_sort);
		// The sort and clear buttons are optional in the layout, so each is wired only if it is
		// found.
		if (btnSort != null) {
			btnSort.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showSortDialog();
				}
			});
		}
		View btnClear = findView(R.id.button_clear);
		if (btnClear != null) {
			btnClear.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showClearDialog();
				}
			});
		}

		AdapterView<?> list = (AdapterView<?>) findView(R.id.list);
		if (list != null) {
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The adapter's items are DownloadItems, and selectItem forwards the item's
					// download to the host activity.
					DownloadItem item = (DownloadItem) parent.getAdapter()
							.getItem(position);
					selectItem(item);
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_download_page,
					container, false);
		}
		// Runs after rootView is set, since every lookup in bindViews goes through findView.
		bindViews();
		return rootView;
	}

	public View findView(int viewId) {
		return rootView == null ? null : rootView.findViewById(viewId);
	}

}
