/*
 * Animates a TabScrollView horizontally to targetX over a duration passed as the task's first
 * parameter. The background loop wakes about every 33 ms and publishes an interpolated position.
 * The UI thread clamps each step at the target and, when the loop ends, snaps to targetX exactly.
 */
package com.pelrezo.videocatcher.view;

import android.os.AsyncTask;

class ScrollAnimationTask extends AsyncTask<Integer, Integer, Void> {

    final TabScrollView scrollView;

    private int targetX;

    public ScrollAnimationTask(TabScrollView scrollView, int targetX) {
        this.scrollView = scrollView;
        this.targetX = targetX;
    }

    @Override
    protected Void doInBackground(Integer... params) {

        int duration = params[0];
        long stop = System.currentTimeMillis() + duration;

        int delta = targetX - scrollView.getScrollX();
        float scroll = scrollView.getScrollX();

        // Runs until time is up or the position reaches the target from its starting side. With
        // zero delta or zero duration the body never runs, so the division below never sees a zero
        // duration.
        while (((System.currentTimeMillis() < stop) && (delta > 0 ? scroll < targetX : scroll > targetX))) {
            long start = System.currentTimeMillis();
            try {
                Thread.sleep(33);
            } catch (InterruptedException e) {
            }
            long elapsed = System.currentTimeMillis() - start;
            // The step grows with the real elapsed time. From 100 to 300 over 330 ms, delta is
            // 200, so a 33 ms sleep adds 33*200/330 = 20 px.
            scroll += (elapsed * delta) / (float) duration;

            publishProgress((int) scroll);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        int value = progress[0];
        // No step goes past the target, from either side.
        if (scrollView.getScrollX() <= targetX ? value > targetX : value < targetX) {
            value = targetX;
        }
        scrollView.setScroll(value);
    }

    @Override
    protected void onPostExecute(Void result) {
        scrollView.setScroll(targetX);
    }
}
