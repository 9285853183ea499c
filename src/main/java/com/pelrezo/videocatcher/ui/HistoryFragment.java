package com.pelrezo.videocatcher.ui;

import android.os.Bundle;
import android.provider.Browser;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelrezo.videocatcher.browser.ShareListener;

/**
 * The pages the browser's history holds (TabWebViewClient records each one); a tap shares the
 * page with the activity.
 */
public class HistoryFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The history is read once, when the activity is created, so pages visited later appear
        // only after the fragment is recreated.
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                Browser.getVisitedHistory(getActivity().getContentResolver())));
    }

    /**
     * The host activity has to implement ShareListener; the item is the page's URL string.
     */
    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        ((ShareListener) getActivity()).share((String) list.getItemAtPosition(position));
    }
}
