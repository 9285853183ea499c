/*
 * Base screen that ties the browser UI to the download proxy service. onResume starts and binds
 * the service when none is bound and replays the current intent. onBound registers a listener
 * whose download events update the download list and may attach the current page to the download.
 * It also manages the sliding download panel, the download dialog, the remote-session fragment,
 * and the exit flow. Back collapses an expanded panel first and needs a second press to leave.
 * shutdown marks the screen as finishing before it unbinds, so onUnbound does not restart the
 * proxy.
 */
package com.pelrezo.videocatcher.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.pelrezo.videocatcher.App;
import com.pelrezo.videocatcher.DownloadController;
import com.pelrezo.videocatcher.DownloadListenerStub;
import com.pelrezo.videocatcher.DownloadService;
import com.pelrezo.videocatcher.DownloadServiceStub;
import com.pelrezo.videocatcher.IDownload;
import com.pelrezo.videocatcher.ProxyService_;
import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.browser.DownloadHandler;
import com.pelrezo.videocatcher.browser.TabManager;
import com.pelrezo.videocatcher.preferences.PreferencesPage;
import com.pelrezo.videocatcher.providers.downloads.ui.DownloadListActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public abstract class MainActivity extends ServiceActivity implements DownloadHandler, OnPageSelectedListener {

    protected DownloadController adapterHost;

    /**
     * Static, so a request made while this screen is hidden is acted on at the next onResume and
     * then cleared.
     */
    protected static boolean showRateMe = false;

    private DownloadService remoteService;

    /**
     * Callback handed to the service in onBound and removed in onDestroy.
     */
    private DownloadListenerStub serviceCallback = new DownloadListenerStub() {

        @Override
        public void onDownloadAdded(final IDownload download) {
            updateDownloadItem(download);
        }

        @Override
        public void onLicenseFailed() {
            // A failed licence check ends the whole app through shutdown.
            shutdown();
        }

    };

    /**
     * A single dialog fragment reused for every download that is handled.
     */
    DownloadDialogFragment pendingDownload;
    protected SlidingUpPanelLayout slidingPanel;

    private FragmentManager fragmentManager;

    /**
     * Set by the first Back press that would exit. Cleared by any touch and by onResume, so only
     * two Back presses in a row leave the screen.
     */
    private boolean backPressedOnce;
    private boolean finishing;
    /**
     * Set once any download has been added, so finish offers the rate-me screen.
     */
    private boolean rateMeOnFinish;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
    }

    StatusBarFragment statusBar;
    AdFragment adFragment;

    @SuppressLint("NewApi")
    protected void setupPanels() {
        final boolean largeHeap = App.isLargeHeap();
        // The tips fragment is added only with a large heap, a tips container in the layout, no
        // existing "tips" fragment, and tips not yet dismissed. It is not put on the back stack.
        if (largeHeap && (findViewById(R.id.container_fragment_tips) != null)) {
            if (fragmentManager.findFragmentByTag("tips") == null && !App.isTipsDismissed()) {
                addFragment(R.id.container_fragment_tips, TipsFragment.newInstance(getResources()
                        .getStringArray(R.array.tips_array)), "tips", false);
            }
        }

        if (slidingPanel != null) {
            slidingPanel.setEnableDragViewTouchEvents(true);
            slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {

                @Override
                public void onPanelCollapsed(final View panel) {
                    // statusBar must be assigned before the panel moves, since these callbacks use
                    // it without a null check.
                    statusBar.dismissBalloon();
                }

                @Override
                public void onPanelExpanded(final View panel) {
                    statusBar.dismissBalloon();
                }

                @Override
                public void onPanelSlide(final View panel, final float slideOffset) {
                    statusBar.updatePopups(slideOffset);
                }
            });
        }
    }

    protected void shutdown() {

        try {
            if (remoteService != null) {
                // Asks the service to quit before unbinding, so the service stops too rather than
                // just losing this client.
                remoteService.quit();
            }
        } catch (final RemoteException e) {
            Log.e("MainActivity", e.getMessage(), e);
        }

        // Set before unbinding so that onUnbound skips clearing the list and restarting the proxy.
        finishing = true;

        unbindFromService();
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

        final EasyTracker instance = EasyTracker.getInstance(this);
        instance.activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void finish() {
        if (rateMeOnFinish) {
            RateMeActivity.launchIfDue(this);
        }
        super.finish();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            final String action = intent.getAction();
            if ("show_downloads".equals(action)) {
                setPanelVisible(true);
            } else if (Intent.ACTION_SEND.equals(action)) {
                // Assumes the web fragment is present whenever a share intent arrives.
                // This app's screens send the URL as data, other apps as the text extra.
                getWebFragment().openUrl(intent.getData() != null ? intent.getDataString() : intent.getStringExtra(Intent.EXTRA_TEXT));
            }

            // Clearing the intent stops onResume from handling the same action again on every
            // later resume.
            setIntent(null);
        }
    }

    protected void startProxy() {
        final Intent bindIntent = new Intent(this, ProxyService_.class);
        // Started as well as bound, so the service can outlive this screen's binding.
        startService(bindIntent);
        bindToService(bindIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            // Releases app-wide resources only when the activity is really closing, not on an
            // ordinary pause.
            App.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds only when no service is connected, e.g. on the first resume.
        if (remoteService == null) {
            startProxy();
        }

        backPressedOnce = false;

        // Handles the launch intent the same way as later intents, so launch actions such as
        // opening the panel also work on a fresh start.
        onNewIntent(getIntent());

        if (showRateMe) {
            RateMeActivity.launchIfDue(this);
            showRateMe = false;
        }

    }

    @Override
    protected void onDestroy() {
        if (remoteService != null) {
            try {
                remoteService.unregisterListener(serviceCallback);
            } catch (final RemoteException e) {
                Log.w("MainActivity", e.getMessage(), e);
            }
        }
        super.onDestroy();
    }

    public static void requestRateMe() {
        showRateMe = true;
    }

    protected void updateDownloadItem(final IDownload download) {
        try {
            // Any added download makes the rate-me prompt due on finish, even if the page lookup
            // below fails.
            rateMeOnFinish = true;
            // Page URL and title are set only when there is no page URL yet and no remote session
            // fragment is open.
            if ((download.getPageUrl() == null) && (fragmentManager.findFragmentByTag("remote") == null)) {
                final BaseFragment webFragment = getWebFragment();
                if (webFragment != null) {
                    final TabManager tab = webFragment.getCurrentTab();
                    // Assumes the web fragment always has a current tab.
                    download.setPage(tab.getUrl(), tab.getTitle());
                }
            }
        } catch (final RemoteException e) {
            Log.e("MainActivity", e.getMessage(), e);
        }

        // Refreshes the list that the controller picks for this download.
        adapterHost.getListFor(download).notifyDataSetChanged();
    }

    @Override
    void onBound(final IBinder service) {
        // Wraps the binder in the service interface so that quit and listener calls go across it.
        remoteService = DownloadServiceStub.asInterface(service);
        try {
            remoteService.registerListener(serviceCallback);
        } catch (final RemoteException e) {
            Log.e("MainActivity", e.getMessage(), e);
        }
    }

    @Override
    void onUnbound(final ComponentName name) {
        // An unexpected disconnect clears the list and starts and binds the proxy again. A
        // deliberate shutdown skips this.
        if (!finishing) {
            adapterHost.clearAdapter();
            startProxy();
        }
        remoteService = null;
    }

    @Override
    public void onBackPressed() {

        // With an empty back stack, the first press only shows the exit toast. Pressing again
        // before any touch or resume performs the normal Back.
        if ((fragmentManager.getBackStackEntryCount() == 0) && !backPressedOnce) {
            backPressedOnce = true;
            Toast.makeText(this, R.string.toast_exit_message, Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Back is consumed here whenever isPanelExpanded holds and togglePanel returns
        // true.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && isPanelExpanded() && togglePanel()) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        backPressedOnce = false;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (fragmentManager.findFragmentByTag("remote") == null) {
            // Assumes the menu contains the remote-session item. It is hidden while the remote
            // fragment is open, so only one can be opened.
            menu.findItem(R.id.menu_remote_session).setVisible(true);
        } else {
            menu.findItem(R.id.menu_remote_session).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    protected void broadcastRemoveAds() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("remove_ads"));
    }

    protected void confirmExit() {
        showExitDialog();
    }

    protected void openDownloads() {
        startActivity(new Intent(this, DownloadListActivity.class));
    }

    protected void openRemoteSession() {
        addFragment(R.id.content, new RemoteFragment(), "remote", true);
    }

    protected void openPreferences() {
        startActivity(new Intent(this, PreferencesPage.class));
    }

    private void addFragment(final int resId, final Fragment fragment, final String key, final boolean addToBackStack) {
        // Does nothing when a fragment with that tag exists, which prevents duplicates such as a
        // second remote session.
        if (fragmentManager.findFragmentByTag(key) == null) {
            final FragmentTransaction add = fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right).add(resId, fragment, key);
            if (addToBackStack) {
                add.addToBackStack(null);
            }
            add.commit();
        }
    }

    private BaseFragment getWebFragment() {
        return (BaseFragment) fragmentManager.findFragmentById(R.id.fragment_webview);
    }

    private void showExitDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.dialog_exit_message));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, R.string.button_quit,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        shutdown();
                    }
                });

        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, R.string.button_continue_background,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Closes only this screen. The started proxy service is not told to quit,
                        // unlike the Quit button.
                        finish();

                    }
                });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, android.R.string.cancel, null);

        dialog.setCancelable(true);
        dialog.show();
    }

    private void showDialog(final DialogFragment newFragment) {
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        final Fragment prev = fragmentManager.findFragmentByTag("dialog");
        if (prev != null) {
            // The old dialog is removed in the same transaction that shows the new one, so at most
            // one "dialog" fragment exists.
            ft.remove(prev);
        }
        // On the back stack, so Back dismisses the dialog.
        ft.addToBackStack(null);

        newFragment.show(ft, "dialog");
    }

    @Override
    public void handleDownload(final IDownload download) {
        // The download is stored through App before the dialog appears.
        App.setCurrentDownload(download);
        if (pendingDownload == null) {
            pendingDownload = DownloadDialogFactory.create();
        }

        showDialog(pendingDownload);
    }

    @Override
    public DownloadController getDownloadSource() {
        return adapterHost;
    }

    protected boolean isPanelExpanded() {
        // A null panel counts as expanded.
        return (slidingPanel == null) || slidingPanel.isExpanded() || slidingPanel.isAnchored();
    }

    @Override
    public boolean setPanelVisible(final boolean visible) {
        if (slidingPanel == null) {
            return false;
        }

        if (visible) {
            slidingPanel.expandPane();
        } else {
            slidingPanel.collapsePane();
        }
        return true;
    }

    @Override
    public boolean togglePanel() {
        // When expanded, the panel is collapsed, and when collapsed, it is expanded. The result is
        // false only when there is no panel.
        return setPanelVisible(!isPanelExpanded());
    }
}
