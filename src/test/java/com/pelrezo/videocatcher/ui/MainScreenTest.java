package com.pelrezo.videocatcher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrezo.videocatcher.DownloadServiceStub;
import com.pelrezo.videocatcher.Host;
import com.pelrezo.videocatcher.IDownload;
import com.pelrezo.videocatcher.ProxyService_;
import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.adapter.DownloadItem;
import com.pelrezo.videocatcher.adapter.DownloadList;
import com.pelrezo.videocatcher.adapter.SortOrder;
import com.pelrezo.videocatcher.fb.PublishActivity;
import com.pelrezo.videocatcher.preferences.DownloadPrefs;
import com.pelrezo.videocatcher.preferences.PreferencesPage;
import com.pelrezo.videocatcher.providers.downloads.DownloadsQuery;
import com.pelrezo.videocatcher.providers.downloads.ui.DownloadListActivity;
import com.pelrezo.videocatcher.view.MoPubView;
import com.pelrezo.videocatcher.view.SavedDownloadImageButton;
import com.pelrezo.videocatcher.view.Tab;
import com.pelrezo.videocatcher.view.WebView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private ServiceController<ProxyService_> service;
    private PhoneActivity activity;
    private HttpServer origin;

    @Before
    public void start() {
        // The service is registered before setup so the activity's bind reaches it.
        service = Host.startProxyService();
        activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
    }

    @After
    public void stop() {
        service.destroy();
        if (origin != null) {
            origin.stop(0);
        }
    }

    private void idle(int millis) {
        // Advances the looper clock, running tasks that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ListView pageList() {
        // Null until the pager shows a page with a list; callers check before using downloads().
        return (ListView) activity.findViewById(R.id.list_pager).findViewById(R.id.list);
    }

    private DownloadList downloads() {
        return (DownloadList) pageList().getAdapter();
    }

    /** Plays media in the browser, as the proxy sees it, until its download is complete. */
    private IDownload catchMedia(String type, String path) throws Exception {
        // One origin per test: later calls reuse it, and the type argument is then ignored.
        if (origin == null) {
            origin = Host.startOrigin(type, "some video bytes".getBytes());
        }
        // Waits until both the page count and the list size pass the count taken here, then
        // returns the first listed item as the caught one.
        final int before = activity.adapterHost.getCount();
        Host.fetchThroughProxy(Host.url(origin, path));
        Host.waitFor(() -> activity.adapterHost.getCount() > before && pageList() != null
                && downloads().getCount() > before && ((DownloadItem) downloads().getItem(0)).download.getState() == 1);
        return ((DownloadItem) downloads().getItem(0)).download;
    }

    private int menu(int id) {
        // The item carries only its id; half a second of looper time lets what the menu posts run.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle(500);
        return id;
    }

    @Test
    public void browserAndTipsShow() {
        assertNotNull(((BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_webview)).getCurrentTab());
        TipsFragment tips = (TipsFragment) activity.getSupportFragmentManager().findFragmentByTag("tips");
        assertEquals(activity.getResources().getStringArray(R.array.tips_array).length, tips.adapter.getCount());
        assertTrue(tips.getView().isShown());
    }

    @Test
    public void caughtVideoShowsOnItsPageWithBadgeAndBalloon() throws Exception {
        IDownload download = catchMedia("video/mp4", "/a.mp4");
        assertEquals("video/mp4", download.getMimeType());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.list_pager)).getAdapter().getCount());
        assertEquals(1, downloads().getCount());
        assertEquals(1, activity.statusBar.downloadsButton.getCount());
        assertTrue(activity.statusBar.popupBalloon.isShowing());
    }

    private DownloadItemViewHolder openDialog() {
        // Clicks the first row; the dialog it opens is found by the tag "dialog".
        pageList().performItemClick(pageList().getChildAt(0), 0, 0);
        idle(100);
        DownloadDialogFragment dialog = (DownloadDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return new DownloadItemViewHolder(dialog);
    }

    /** The download dialog's view and buttons. */
    private static class DownloadItemViewHolder {
        final DownloadDialogFragment dialog;

        DownloadItemViewHolder(DownloadDialogFragment dialog) {
            this.dialog = dialog;
        }

        void click(int id) {
            dialog.getView().findViewById(id).performClick();
        }
    }

    private Intent nextStarted() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    private Intent chosen() {
        Intent chooser = nextStarted();
        // View and send go through a chooser; the wrapped intent is the one checked.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void downloadDialogSavesACopy() throws Exception {
        // The download directory must exist before a copy is saved into it.
        new File(DownloadPrefs.getDownloadDirectory()).mkdirs();
        final IDownload download = catchMedia("video/mp4", "/keep.mp4");
        openDialog().click(R.id.button_save);
        FilenameChooserDialog picker = (FilenameChooserDialog) ShadowDialog.getLatestDialog();
        ((TextView) picker.findViewById(R.id.download_filename)).setText("kept.mp4");
        picker.findViewById(R.id.button_save).performClick();
        final File saved = new File(DownloadPrefs.getDownloadDirectory(), "kept.mp4");
        // The copy is written in the background, so file and state are polled.
        Host.waitFor(() -> saved.exists() && download.getState() == 1);
        assertEquals(saved.getPath(), download.getSavedPath());
        assertEquals("some video bytes", new String(Files.readAllBytes(saved.toPath())));
        DownloadsQuery completed = new DownloadsQuery(activity.getContentResolver(), activity.getPackageName());
        // Polled until the copy's path shows among completed rows; the original download may be
        // listed there too.
        Host.waitFor(() -> {
            Cursor cursor = completed.query(new DownloadsQuery.QueryBuilder().setOnlyCompleted(true));
            boolean listed = false;
            while (cursor.moveToNext()) {
                listed |= saved.getPath().equals(cursor.getString(cursor.getColumnIndex("local_filename")));
            }
            cursor.close();
            return listed;
        });
        Host.waitFor(() -> ((SavedDownloadImageButton) activity.findViewById(R.id.button_saved)).getPopup().isShowing());
    }

    @Test
    public void downloadDialogOpensSendsAndShares() throws Exception {
        IDownload download = catchMedia("video/mp4", "/b.mp4");
        DownloadItemViewHolder dialog = openDialog();

        dialog.click(R.id.button_view);
        Intent open = chosen();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("file://" + download.getFilePath(), open.getDataString());
        assertEquals("video/mp4", open.getType());

        dialog.click(R.id.button_send);
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals("file://" + download.getFilePath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        dialog.click(R.id.button_share);
        Intent text = nextStarted();
        assertEquals("text/plain", text.getType());
        // Shared text starts with the file name.
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith("b.mp4"));

        dialog.click(R.id.button_share_facebook);
        assertEquals(PublishActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void downloadDialogDeletes() throws Exception {
        IDownload download = catchMedia("video/mp4", "/c.mp4");
        openDialog().click(R.id.button_delete);
        idle(100);
        assertEquals(3, download.getState());
        assertFalse(new File(download.getFilePath()).exists());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void failedDownloadRetriesThroughTheProxy() throws Exception {
        // The first request gets 500, so the download fails; the retry is the second request.
        origin = Host.startOrigin("video/mp4", "some video bytes".getBytes(), 1);
        // onBind is called directly, so a bare intent is enough.
        DownloadServiceStub.asInterface(service.get().onBind(new Intent()))
                .download(Uri.parse(Host.url(origin, "/d.mp4")),
                        Uri.fromFile(new File(activity.getFilesDir(), "d.mp4")), "video/mp4");
        Host.waitFor(() -> pageList() != null && downloads().getCount() == 1
                && ((DownloadItem) downloads().getItem(0)).download.getState() == 2);
        openDialog().click(R.id.button_tryagain);
        // A retry adds a second entry instead of reusing the failed one.
        Host.waitFor(() -> downloads().getCount() == 2);
    }

    @Test
    public void sortAndClearActOnTheList() throws Exception {
        catchMedia("video/mp4", "/e.mp4");
        catchMedia("video/mp4", "/f.mp4");
        activity.findViewById(R.id.button_sort).performClick();
        // The second choice of the sort dialog must set BY_SIZE.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals(SortOrder.BY_SIZE, downloads().getSortOrder());

        activity.findViewById(R.id.button_clear).performClick();
        // The first choice of the clear dialog must empty both the list and the badge count.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals(0, downloads().getCount());
        assertEquals(0, activity.statusBar.downloadsButton.getCount());
    }

    /** Draws frames, as the screen would, while the panel slides. */
    private void slide() {
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(
                window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms, about 960 ms of sliding, each one drawn.
        for (int i = 0; i < 60; i++) {
            window.draw(canvas);
            idle(16);
        }
    }

    @Test
    public void statusBarTogglesThePanel() {
        activity.statusBar.getView().performClick();
        slide();
        assertTrue(activity.slidingPanel.isExpanded());
        activity.statusBar.getView().performClick();
        slide();
        assertFalse(activity.slidingPanel.isExpanded());
    }

    @Test
    public void menuOpensDownloadsHistoryRemoteSessionAndPreferences() {
        menu(R.id.menu_downloads);
        assertEquals(DownloadListActivity.class.getName(), nextStarted().getComponent().getClassName());
        RoboMenu options = new RoboMenu(activity);
        activity.onCreateOptionsMenu(options);
        menu(options.findItem(R.id.menu_history).getItemId());
        assertEquals(HistoryActivity.class.getName(), nextStarted().getComponent().getClassName());
        menu(R.id.menu_preferences);
        assertEquals(PreferencesPage.class.getName(), nextStarted().getComponent().getClassName());
        menu(R.id.menu_remote_session);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("remote"));
    }

    private void exit(int button) throws Exception {
        // Exit runs with a caught download in the list.
        catchMedia("video/mp4", "/g.mp4");
        menu(R.id.menu_exit);
        // The caller picks quit or continue by button id.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        assertTrue(activity.isFinishing());
        // the host unbinds the service once its last client is gone
        service.get().onUnbind(new Intent());
        // Gives the service a second of looper time to stop itself or not.
        idle(1000);
    }

    @Test
    public void quitStopsTheService() throws Exception {
        exit(R.id.button_positive);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void continueInBackgroundKeepsTheService() throws Exception {
        exit(R.id.button_neutral);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void backShowsExitToastFirst() {
        // The first back press only shows the toast; the second finishes.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.toast_exit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void remoteSessionShowsWifiAddressAndProxyPort() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
        shadowOf(wifi).setConnectionInfo(info);
        menu(R.id.menu_remote_session);
        TextView message = (TextView) activity.findViewById(R.id.remote_message);
        assertEquals("Proxy: 127.0.0.5 port " + WebView.getProxy().getPort(), message.getText().toString());
    }

    @Test
    public void tipsRotateAndCanBeDismissedForGood() {
        TipsFragment tips = (TipsFragment) activity.getSupportFragmentManager().findFragmentByTag("tips");
        // 10.5 seconds must move the tips exactly one page.
        idle(10500);
        assertEquals(1, tips.pager.getCurrentItem());
        tips.closeView.performClick();
        // The negative button dismisses the tips for good; a new activity must not show them
        // either.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_negative).performClick();
        idle(1000);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("tips"));
        PhoneActivity next = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        assertNull(next.getSupportFragmentManager().findFragmentByTag("tips"));
    }

    @Test
    public void linkSharedByAnotherAppOpensInTheBrowser() {
        // A link sent as ACTION_SEND text loads in the current tab.
        activity.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "http://example.com/shared"));
        Tab tab = (Tab) ((BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_webview)).getCurrentTab();
        assertEquals("http://example.com/shared", shadowOf(tab.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void destroyingTheAdsRemovesBannersSideBySide() {
        // Two banners share one row; both must be removed, not just the first.
        LinearLayout row = new LinearLayout(activity);
        row.addView(new MoPubView(activity));
        row.addView(new MoPubView(activity));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(row);
        activity.adFragment.destroyBanners(activity);
        assertEquals(0, row.getChildCount());
    }
}
