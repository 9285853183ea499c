/*
 * Uses the parent's view if it makes one and otherwise inflates fragment_tips, then binds the
 * pager and optional close button and runs setup.
 */
package com.pelrezo.videocatcher.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrezo.videocatcher.R;

public final class FullTipsFragment
    extends TipsFragment
{


    private View rootView;

    private void initViews() {
        pager = (ViewPager) findView(R.id.pager);
        closeView = findView(R.id.close);
        if (closeView != null) {
            closeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    showDismissDialog();
                }

            });
        }
        // Must come after pager is assigned, since setup attaches the adapter to it.
        setup();
    }

    /**
     * Returns null until onCreateView has stored the root view.
     */
    public View findView(int id) {
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tips, container, false);
        }
        initViews();
        return rootView;
    }



}
