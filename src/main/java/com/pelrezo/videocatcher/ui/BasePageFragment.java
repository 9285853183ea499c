/*
 * Shows one MIME-type section of the shared download adapter as a list page, and offers clear and
 * sort dialogs over that list. newInstance stores the MIME type in the arguments, and onCreate
 * reads it back and keeps a weak reference to the host activity as the selection listener.
 * onAttach looks up the matching section and gives its DownloadList to listView. If no section
 * exists yet, it registers an observer that binds the list once the section appears and then
 * removes itself; onDetach drops an observer that is still waiting. Both dialogs cast the list's
 * adapter to DownloadList, so they need that binding to have happened first.
 */
package com.pelrezo.videocatcher.ui;

import android.app.AlertDialog;
import android.database.DataSetObserver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.adapter.DownloadAdapter;
import com.pelrezo.videocatcher.adapter.DownloadItem;
import com.pelrezo.videocatcher.adapter.DownloadList;
import com.pelrezo.videocatcher.adapter.MimeTypeSection;
import com.pelrezo.videocatcher.adapter.SortOrder;
import com.pelrezo.videocatcher.IDownload;
import com.pelrezo.videocatcher.util.Predicate;

import java.lang.ref.WeakReference;

public class BasePageFragment extends AdBaseFragment {

	/**
	 * Key of the section this page shows; it is read from the arguments in onCreate and matched
	 * with indexOfMimeType.
	 */
	String mimeType;

	protected ListView listView;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		setUserVisibleHint(true);
		super.onSaveInstanceState(outState);
	}

	private WeakReference<OnPageSelectedListener> listenerRef;
	/**
	 * Position of this page's section in the download adapter, or -1 while indexOfMimeType finds
	 * none.
	 */
	int sourceIndex;
	/**
	 * Non-null only while onAttach is still waiting for the section, so onDetach knows whether
	 * there is anything to unregister.
	 */
	private DataSetObserver sectionObserver;

	/**
	 * Always returns a DownloadPageFragment, since this class's onCreateView inflates nothing; the
	 * MIME type travels in the arguments so a re-created fragment gets it back.
	 */
	static BasePageFragment newInstance(String mimeType) {
		Bundle args = new Bundle();
		args.putString("mimeType", mimeType);
		DownloadPageFragment fragment = new DownloadPageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mimeType = args.getString("mimeType");
		// The host activity must implement OnPageSelectedListener or this cast throws; the weak
		// reference keeps the fragment from holding the activity alive.
		this.listenerRef = new WeakReference<OnPageSelectedListener>(
				(OnPageSelectedListener) getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns no view; DownloadPageFragment tests for null and inflates its own layout.
		return null;
	}

	@Override
	public void onAttach(final ServiceActivity activity) {
		final DownloadAdapter adapter = ((MainActivity) activity)
				.getDownloadSource().getDownloadAdapter();
		// Binds at once when the section already exists; otherwise it waits for the adapter to
		// report a change.
		sourceIndex = adapter.indexOfMimeType(mimeType);
		if (sourceIndex != -1) {
			MimeTypeSection group = (MimeTypeSection) adapter
					.getItem(sourceIndex);
			listView.setAdapter(group.getDownloadList());
		} else {
			adapter.registerDataSetObserver(sectionObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
					// Each change re-runs the lookup. Once the section is found, the observer
					// binds the list, unregisters itself and clears the field, so onDetach does
					// not unregister it a second time.
					sourceIndex = adapter.indexOfMimeType(mimeType);
					if (sourceIndex != -1) {
						MimeTypeSection group = (MimeTypeSection) adapter
								.getItem(sourceIndex);
						listView.setAdapter(group.getDownloadList());
						adapter.unregisterDataSetObserver(this);
						sectionObserver = null;
					}
				}
			});
		}
	}

	/**
	 * Re-binds only the currently visible item views
	 */
	public void refreshVisibleItems() {
		if (listView == null) {
			return;
		}

		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}

		// Child views are indexed from the first visible row, so position i maps to child i -
		// first; for example, with rows 5 to 8 visible, those rows map to children 0 to 3.
		int first = listView.getFirstVisiblePosition();
		int last = listView.getLastVisiblePosition();
		for (int i = first; i <= last; i++) {
			int delta = i - first;
			try {
				// The on-screen child is passed as convertView and the returned view is discarded,
				// so a row changes only if the adapter updates the view it was given; a position
				// the adapter no longer has is skipped.
				adapter.getView(i, listView.getChildAt(delta), listView);
			} catch (IndexOutOfBoundsException ex) {
			}
		}
	}

	@Override
	public void onDetach(ServiceActivity activity) {
		// A page still waiting for its section stops waiting; onAttach waits again.
		if (sectionObserver != null) {
			((MainActivity) activity).getDownloadSource().getDownloadAdapter()
					.unregisterDataSetObserver(sectionObserver);
			sectionObserver = null;
		}
	}

	public int getSourceIndex() {
		return sourceIndex;
	}

	public void setSourceIndex(int sourceIndex) {
		this.sourceIndex = sourceIndex;
	}

	public String getMimeType() {
		return mimeType;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * listenerRef.get() is the activity captured in onCreate.
	 */
	protected void selectItem(DownloadItem item) {
		listenerRef.get().onDownloadSelected(item.download);
	}

	protected void showClearDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle(getActivity().getString(R.string.clear))
				.setItems(R.array.array_clear_choices,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								// The list must already hold a DownloadList set in onAttach.
								DownloadList adapter = (DownloadList) listView
										.getAdapter();
								dialog.dismiss();
								Predicate<Boolean, IDownload> predicate;
								// Choices follow the order of R.array.array_clear_choices. Choices
								// 0 and 1 split state 1 by whether an error message is set, 2
								// matches state 0, 3 matches state 2, and 4 or any other index
								// matches every download.
								switch (which) {
								case 0:
									predicate = new Predicate<Boolean, IDownload>() {
										public Boolean apply(IDownload d) {
											// A failed remote call counts as no match, so that
											// download is kept.
											try {
												return d.getState() == 1
														&& d.getErrorMessage() == null;
											} catch (RemoteException e) {
												Log.e("DownloadPageFragment",
														e.getMessage(), e);
											}
											return false;
										}
									};
									break;
								case 1:
									predicate = new Predicate<Boolean, IDownload>() {
										public Boolean apply(IDownload d) {
											try {
												return d.getState() == 1
														&& d.getErrorMessage() != null;
											} catch (RemoteException e) {
												Log.e("DownloadPageFragment",
														e.getMessage(), e);
											}
											return false;
										}
									};
									break;
								case 2:
									predicate = new Predicate<Boolean, IDownload>() {
										public Boolean apply(IDownload d) {
											try {
												return d.getState() == 0;
											} catch (RemoteException e) {
												Log.e("DownloadPageFragment",
														e.getMessage(), e);
											}
											return false;
										}
									};
									break;
								case 3:
									predicate = new Predicate<Boolean, IDownload>() {
										public Boolean apply(IDownload d) {
											try {
												return d.getState() == 2;
											} catch (RemoteException e) {
												Log.e("DownloadPageFragment",
														e.getMessage(), e);
											}
											return false;
										}
									};
									break;
								case 4:
								default:
									predicate = new Predicate<Boolean, IDownload>() {
										public Boolean apply(IDownload d) {
											return true;
										}
									};
									break;
								}

								// delete entries that meet the criteria
								adapter.setNotifyOnChange(false);
								// i advances only when the item stays, because a removal shifts
								// the next item into slot i. For example, with A, B and C where A
								// and B match, A and B are both removed at index 0, C is kept at
								// index 0, and the loop ends at i = 1.
								for (int i = 0; i < adapter.getCount();) {
									DownloadItem node = (DownloadItem) adapter
											.getItem(i);
									if (predicate.apply(node.download)) {
										adapter.removeDownload(node);
									} else {
										i++;
									}
								}
								// A single change notification covers the whole batch, because
								// notification was switched off before the loop.
								adapter.notifyDataSetChanged();
							}
						}).show();
	}

	protected void showSortDialog() {
		int index = 0;
		final DownloadList adapter = (DownloadList) listView.getAdapter();
		// Preselects the current order: BY_SIZE is choice 1, BY_TYPE is choice 2 and anything else
		// is choice 0, the same mapping onClick uses in reverse.
		switch (adapter.getSortOrder()) {
		case BY_SIZE:
			index = 1;
			break;
		case BY_TYPE:
			index = 2;
			break;
		default:
			index = 0;
			break;
		}

		new AlertDialog.Builder(getActivity())
				.setTitle(getActivity().getString(R.string.sort_by))
				.setSingleChoiceItems(R.array.array_sort_choices, index,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int index) {
								// An index outside 0 to 2 leaves the order unchanged but still
								// closes the dialog.
								switch (index) {
								case 0:
									adapter.setSortOrder(SortOrder.BY_DATE);
									break;
								case 1:
									adapter.setSortOrder(SortOrder.BY_SIZE);
									break;
								case 2:
									adapter.setSortOrder(SortOrder.BY_TYPE);
									break;
								default:
									break;
								}
								dialog.dismiss();
							}
						}).show();
	}
}
