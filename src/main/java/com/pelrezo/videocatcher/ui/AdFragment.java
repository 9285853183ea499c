/*
 * Shows MoPub banner ads in the host activity's layout and drives an interstitial and Chartboost
 * through the fragment lifecycle. Banners are found by walking the content view for ViewStubs
 * whose layout is one of three banner sizes, then inflating each one and recording it in views;
 * destroyBanners walks the tree again to remove and destroy them. Whether ads appear comes from
 * showAds, which reads two encrypted system settings (when ads were hidden and for how long) and
 * caches the answer in adsEnabled. Inviting friends through local broadcasts writes those
 * settings, and addKeywords grows a shared keyword string that is pushed to registered receivers.
 */
package com.pelrezo.videocatcher.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.chartboost.sdk.Chartboost;
import com.mopub.mobileads.MoPubConversionTracker;
import com.pelrezo.videocatcher.App;
import com.pelrezo.videocatcher.fb.InviteAndroidFriendsActivity;
import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.util.SettingsCipher;
import com.pelrezo.videocatcher.view.MoPubView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AdFragment
    extends AdBaseFragment
{

    private static SettingsCipher settingsCipher;


    public static String adUnitIdOne = "YOUR_AD_UNIT_ID_1";
    public static String adUnitIdTwo = "YOUR_AD_UNIT_ID_2";
    public static String adUnitIdThree = "YOUR_AD_UNIT_ID_3";
    public static String adUnitIdFour = "YOUR_AD_UNIT_ID_4";
    public static String adUnitIdFive = "YOUR_AD_UNIT_ID_5";

    /**
     * Keyword list handed to each banner that addBannersIn loads. Access is guarded by
     * synchronizing on this builder, which addKeywords appends to in place, so the lock object
     * never changes.
     */
    private static StringBuilder keywords = new StringBuilder("video meeting date download porn sex youtube movie clip mp3");

    private final String tag = this.getClass().getSimpleName();

    private InterstitialManager interstitial;
    private Chartboost chartboost;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Later lifecycle callbacks use the interstitial without null checks, so they depend on
        // this having run first.
        interstitial = new InterstitialManager(this, getActivity(), getString(R.string.ads_interstitial));

        chartboost = Chartboost.sharedChartboost();

        // One receiver handles both actions, and the local manager only delivers broadcasts sent
        // inside this app process.
        IntentFilter filter = new IntentFilter("remove_ads");
        filter.addAction("ads_invited");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(removeAdsReceiver, filter);

        // Any failure from the conversion report is swallowed so it cannot stop the fragment from
        // being created.
        try {
            new MoPubConversionTracker().reportAppOpen(getActivity());
        } catch (Throwable t) {
            // ignore
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        chartboost.onStop(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        chartboost.onStart(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        interstitial.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        interstitial.resume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This runs while the fragment is still attached, which the content view lookup needs.
        destroyBanners(getActivity());

        interstitial.release();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(removeAdsReceiver);

        chartboost.onDestroy(getActivity());
    }

    @Override
    public void attachAds(ServiceActivity activity) {
        // Banners are added only while showAds is true. A later hide goes through suppressAds,
        // which tears the banners down itself.
        if (showAds()) addBanners(activity);
    }

    @Override
    public void detachAds(ServiceActivity activity) {
    }

    /**
     * Receivers get the full keyword string in Intent.EXTRA_TEXT each time addKeywords runs with
     * non-empty input.
     */
    public static void registerKeywordReceiver(Context context, BroadcastReceiver keywordReceiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(keywordReceiver, new IntentFilter("broadcast_keywords"));
    }

    public static void unregisterKeywordReceiver(Context context, BroadcastReceiver keywordReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(keywordReceiver);
    }

    /**
     * Splits on single spaces and appends words of four or more characters that are not already a
     * substring of the list. For example, "down" is dropped because "download" contains it, while
     * "downloads" is added. The whole list is broadcast inside the lock even when nothing was
     * added; null or empty input returns before any broadcast.
     */
    public static void addKeywords(String newKeywords) {
        if (TextUtils.isEmpty(newKeywords)) return;

        synchronized(keywords) {
            String current = keywords.toString();
            for (String newKeyword : newKeywords.split(" ")) {
                if (newKeyword.length() < 4) continue;
                if (current.contains(newKeyword)) continue;

                keywords = keywords.append(" ").append(newKeyword);
                current = keywords.toString();
            }
            Intent i = new Intent("broadcast_keywords").putExtra(Intent.EXTRA_TEXT, keywords.toString());
            LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(i);
        }
    }

    public static String getKeywords() {
        synchronized(keywords) {
            return keywords.toString();
        }
    }

    /** BEGIN Banners **/
    protected final int refreshIntervalMs = 10000;
    protected ArrayList<AdViewWrapper<MoPubView>> views = new ArrayList<AdViewWrapper<MoPubView>>();

    /**
     * Iterates over a copy so removing entries does not disturb the loop. Entries whose view was
     * collected are only dropped, and a view with no ViewGroup parent is dropped without destroy.
     */
    public synchronized void destroyViews() {
        Object[] keys = views.toArray();
        for (Object key : keys) {
            WeakReference<MoPubView> r = (WeakReference<MoPubView>) key;
            MoPubView v = r.get();

            if (v != null) {
                ViewParent parent = v.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup)parent).removeView(v);
                    v.destroy();
                }
            }

            views.remove(key);
        }
    }

    /** END Banners **/

    /** BEGIN Hide Ads **/
    public synchronized void suppressAds(float slidingHours) {
        // The stored duration is slidingHours times 2.592E8 ms after the cap at 2. One invited
        // friend gives 2.592E8 ms, and three give 2 × 2.592E8 = 5.184E8 ms.
        if (slidingHours > 2.0f) slidingHours = 2.0f;

        destroyViews();

        // Both values go through putSetting, so they are encrypted and stored under the package
        // name plus "." plus the key.
        putLongSetting("fbd", System.currentTimeMillis());
        putLongSetting("fbdr", (long)(slidingHours * 2.592E8f));

        // Forces showAds to false at once, since the cached flag is only recomputed from the
        // settings while it is null.
        adsEnabled = false;
    }

    /**
     * Null means not computed yet; showAds fills it on its first call.
     */
    private static Boolean adsEnabled = null;

    /**
     * "remove_ads" asks the user to invite friends; each invited friend ("ads_invited") hides the
     * ads for a while.
     */
    private final BroadcastReceiver removeAdsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts the invite screen with an "ads_invited" intent as its result. The only other
            // action registered here is "ads_invited", whose "user_ids" count becomes the hiding
            // period, or 0 when the extra is missing.
            if ("remove_ads".equals(intent.getAction())) {
                startActivity(InviteAndroidFriendsActivity.createIntent(getActivity(),
                        getString(R.string.invite_message), 1, new Intent("ads_invited"), null));
            } else {
                ArrayList<String> invited = intent.getStringArrayListExtra("user_ids");
                suppressAds(invited == null ? 0 : invited.size());
            }
        }
    };

    /**
     * False while the time suppressAds set has not run out.
     */
    public static synchronized boolean showAds() {
        // Computed once per process. Ads show when either setting is missing or unreadable, or
        // when the time since "fbd" has reached "fbdr". For example, with ads hidden at t for
        // 2.592E8 ms, a fresh process at t + 1E8 gets false and one at t + 3E8 gets true.
        if (adsEnabled == null) {
            String since = getSetting("fbd");
            String duration = getSetting("fbdr");
            adsEnabled = since == null || duration == null
                    || System.currentTimeMillis() - Long.parseLong(since) >= Long.parseLong(duration);
        }
        // Because isAdFree returns false, the result is just the cached flag.
        return adsEnabled && !isAdFree();
    }

    public static synchronized boolean isAdFree() {
        return false;
    }

    private static final byte[] cipherKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private static void putSetting(String key, String val) {
        Context ctx = App.getAppContext();
        Settings.System.putString(ctx.getContentResolver(), ctx.getPackageName() + "." + key, cipher().encrypt(val));
    }

    /**
     * Built on first use and then shared by putSetting and getSetting. It gets cipherKey, the
     * package name and the device's ANDROID_ID.
     */
    private static SettingsCipher cipher() {
        Context ctx = App.getAppContext();
        if (settingsCipher == null) {
            settingsCipher = new SettingsCipher(cipherKey, ctx.getPackageName(), Settings.Secure.getString(App.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        return settingsCipher;
    }

    /**
     * Null when the setting is missing or does not read back with this device's key.
     */
    private static String getSetting(String key) {
        Context ctx = App.getAppContext();
        String val = Settings.System.getString(ctx.getContentResolver(), ctx.getPackageName() + "." + key);
        return val == null ? null : cipher().decrypt(val);
    }

    private static void putLongSetting(String key, long val) {
        putSetting(key, String.valueOf(val));
    }


    /**
     * The search starts at the activity's content view, so only stubs inside the activity's own
     * layout are found.
     */
    public void addBanners(final Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        addBannersIn(activity, content);
    }

    /**
     * Depth-first: children are visited before the view itself is checked. A ViewStub with one of
     * the three banner layouts is inflated and the cast assumes a MoPubView. That view gets the
     * current keywords, autorefresh, an ad load and an entry in views. Other stubs are left alone.
     */
    private void addBannersIn(final Activity activity, View v) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
                addBannersIn(activity, ((ViewGroup)v).getChildAt(i));
            }
        }
        if (v instanceof ViewStub) {
            int res = ((ViewStub)v).getLayoutResource();
            switch(res) {
            case R.layout.banner_320_50:
            case R.layout.banner_300_250:
            case R.layout.banner_728_90:
                ((ViewStub)v).setOnInflateListener(new ViewStub.OnInflateListener() {
                    @Override
                    public void onInflate(ViewStub stub, View inflated) {
                        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                        int w, h;
                        switch(stub.getLayoutResource()) {
                        case R.layout.banner_320_50:
                            h = 50;
                            w = 320;
                            break;
                        case R.layout.banner_300_250:
                            h = 250;
                            w = 300;
                            break;
                        case R.layout.banner_728_90:
                            h = 90;
                            w = 728;
                            break;
                        default:
                            h = 50;
                            w = 320;
                            break;
                        }
                        ViewGroup.LayoutParams lp = inflated.getLayoutParams();
                        if (lp instanceof LinearLayout.LayoutParams) {
                            ((LinearLayout.LayoutParams)lp).gravity = Gravity.CENTER;
                        }
                        // The sizes are in dp and are converted to pixels with the screen density.
                        // For example, the 320x50 banner on a 2.0 density screen becomes 640x100
                        // px.
                        lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, metrics);
                        lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, metrics);

                        inflated.requestLayout();
                    }
                });
                MoPubView moPubView = (MoPubView)((ViewStub)v).inflate();

                moPubView.setKeywords(getKeywords());

                moPubView.setAutorefreshEnabled(true);
                moPubView.loadAd();

                views.add(new AdViewWrapper<MoPubView>(moPubView));
                break;
            }
        }
    }

    public void destroyBanners(final Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        destroyBannersIn(activity, content);
    }

    private void destroyBannersIn(final Activity activity, View v) {
        // Backwards, because a removed banner shifts the children after it.
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup)v).getChildCount() - 1; i >= 0; i--) {
                destroyBannersIn(activity, ((ViewGroup)v).getChildAt(i));
            }
        }
        // Every MoPubView found is detached, destroyed and removed from views, whether or not
        // addBannersIn added it.
        if (v instanceof MoPubView) {
            ViewParent p = v.getParent();
            if (p != null && p instanceof ViewGroup) {
                ((ViewGroup)p).removeView(v);
            }
            ((MoPubView)v).destroy();

            views.remove(new AdViewWrapper<MoPubView>((MoPubView)v));
        }
    }

}
