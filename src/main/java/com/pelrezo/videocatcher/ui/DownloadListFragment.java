package com.pelrezo.videocatcher.ui;

import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.pelrezo.videocatcher.adapter.DownloadAdapter;
import com.pelrezo.videocatcher.adapter.MimeTypeSection;

/**
 * The downloads panel: a gallery of MIME types over a pager with one page a type. The visible
 * rows are refreshed every second.
 */
public class DownloadListFragment extends AdBaseFragment {

    protected Gallery mimeGallery;
    protected View noDownloadsView;
    protected ViewPager viewPager;
    protected float tabHeight;

    private DownloadAdapter adapter;
    private FragmentStatePagerAdapter pagerAdapter;
    private final Handler handler = new Handler();
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // The support library can return null here before any child fragment was added.
            if (getChildFragmentManager().getFragments() != null) {
                for (Fragment page : getChildFragmentManager().getFragments()) {
                    if (page instanceof BasePageFragment) {
                        ((BasePageFragment) page).refreshVisibleItems();
                    }
                }
            }
            // Repeats every second while resumed; onPause stops the chain.
            handler.postDelayed(this, 1000);
        }
    };

    protected void setupViews() {
        // The host has to be a MainActivity. The gallery and the pager share this adapter's
        // positions, so page i shows the MIME type of gallery item i.
        adapter = ((MainActivity) getActivity()).getDownloadSource().getDownloadAdapter();
        mimeGallery.getLayoutParams().height = (int) tabHeight;
        mimeGallery.setAdapter(adapter);
        pagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return BasePageFragment.newInstance(((MimeTypeSection) adapter.getItem(position)).mimeType());
            }

            @Override
            public int getCount() {
                return adapter.getCount();
            }
        };
        viewPager.setAdapter(pagerAdapter);
        mimeGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting in either the gallery or the pager moves the other to the same
                // position.
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mimeGallery.setSelection(position);
            }
        });
        // Any change to the sections updates the pager's page count and the empty view.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                showSections();
            }

            @Override
            public void onInvalidated() {
                showSections();
            }
        });
        showSections();
    }

    private void showSections() {
        // FragmentStatePagerAdapter treats existing pages as unchanged by default, so this updates
        // the page count but doesn't recreate pages already made.
        pagerAdapter.notifyDataSetChanged();
        noDownloadsView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted without delay, so the first refresh runs right after resume.
        handler.post(refreshTask);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshTask);
    }
}
