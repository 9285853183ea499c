/*
 * Shows HTML tips in a ViewPager that advances one page every delayMs while the fragment is
 * resumed. A subclass binds pager and closeView and then calls setup, which attaches the adapter,
 * makes any touch stop the rotation, and loads the "tips" argument shuffled. onResume starts the
 * rotation through the handler and onPause stops it. The dismiss dialog removes the fragment and
 * records through App whether the tips were dismissed for good.
 */
package com.pelrezo.videocatcher.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrezo.videocatcher.App;
import com.pelrezo.videocatcher.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TipsFragment
    extends Fragment
{

    protected ViewPager pager;
    protected View closeView;

    List<String> tips = new ArrayList<String>();
    Handler handler = new Handler();
    /**
     * Default rotation delay in ms, overwritten by startRotation.
     */
    int delayMs = 10000;

    private Runnable rotateTask = new Runnable() {

        @Override
        public void run() {

            // For example, with three tips the next index from page 2 is 3, which equals the
            // count, so the pager goes back to 0.
            int curIndex = pager.getCurrentItem() + 1;
            // wrap around to the first tip after the last one
            if (curIndex == adapter.getCount()) {
                curIndex = 0;
            }

            pager.setCurrentItem(curIndex, true);

            // Reposts itself, so rotation continues until stopRotation removes it.
            handler.postDelayed(this, delayMs);
        }
    };

    PagerAdapter adapter = new PagerAdapter()
    {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public int getCount() {
            return tips.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_tips, null);
            TextView t = (TextView) itemView.findViewById(R.id.text);
            // Tips are HTML, and the link movement method makes their links clickable.
            t.setText(Html.fromHtml(tips.get(position)));
            t.setMovementMethod(LinkMovementMethod.getInstance());
            container.addView(itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            return itemView;
        }

    };

    public static TipsFragment newInstance(String[] tips) {
        // Always builds a FullTipsFragment, which supplies the views that setup needs.
        FullTipsFragment fragment = new FullTipsFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArray("tips", tips);
        fragment.setArguments(bundle);
        return fragment;
    }

    protected void setup() {
        pager.setAdapter(adapter);
        pager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                stopRotation();
                // Returning false lets the pager still handle the touch as a swipe.
                return false;
            }
        });

        if (getArguments() != null) {
            String[] tips = getArguments().getStringArray("tips");
            if (tips != null) {
                setTips(tips, true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startRotation(delayMs);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRotation();
    }

    public void setTips(String[] tips, boolean shuffle) {
        // Arrays.asList wraps the given array in a fixed-size list, so shuffling also reorders the
        // caller's array.
        this.tips = Arrays.asList(tips);
        if (shuffle) {
            Collections.shuffle(this.tips);
        }
        adapter.notifyDataSetChanged();
    }

    public void startRotation(int delayInMilis) {
        delayMs = delayInMilis;
        // Each call queues one more run and does not remove earlier ones.
        handler.postDelayed(rotateTask, delayMs);
    }

    public void stopRotation() {
        // Removes every queued run of rotateTask.
        handler.removeCallbacks(rotateTask);
    }

    protected void showDismissDialog() {
        new MessageDialog(getActivity()).setMessage(R.string.dismiss_tips_message).setPositiveButton(R.string.tips_dialog_positive, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button closes the tips for now; the negative one closes them for
                // good.
                closeTips(false);
            }
        }).setNegativeButton(R.string.tips_dialog_negative, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeTips(true);
            }
        }).show();
    }

    private void closeTips(boolean dismissForever) {
        App.setTipsDismissed(dismissForever);
        // When the fragment is already detached the removal is skipped, but the dismissed flag is
        // still saved.
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right).remove(this).commit();
        }
    }

}
