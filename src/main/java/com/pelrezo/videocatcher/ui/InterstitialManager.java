package com.pelrezo.videocatcher.ui;

import android.app.Activity;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

/**
 * The interstitial of an AdFragment's activity: loaded at once, shown once it is ready while the
 * activity is resumed, and only while ads are shown.
 */
class InterstitialManager implements MoPubInterstitial.InterstitialAdListener {

    private final MoPubInterstitial interstitial;
    /**
     * False until the first resume, so an ad that loads earlier waits for resume to be shown.
     */
    private boolean resumed;

    InterstitialManager(AdFragment fragment, Activity activity, String adUnitId) {
        interstitial = new MoPubInterstitial(activity, adUnitId);
        interstitial.setInterstitialAdListener(this);
        interstitial.setKeywords(AdFragment.getKeywords());
        // Only the constructor calls load, so each manager loads at most once.
        if (AdFragment.showAds()) {
            interstitial.load();
        }
    }

    void pause() {
        resumed = false;
    }

    void resume() {
        resumed = true;
        // Shows an ad that finished loading while paused. showAds is checked again because it may
        // have changed since loading.
        if (interstitial.isReady() && AdFragment.showAds()) {
            interstitial.show();
        }
    }

    void release() {
        interstitial.destroy();
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // Loaded while paused: resume shows it later.
        if (resumed && AdFragment.showAds()) {
            interstitial.show();
        }
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
    }
}
