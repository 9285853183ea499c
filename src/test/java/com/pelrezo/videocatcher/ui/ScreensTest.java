package com.pelrezo.videocatcher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.pelrezo.videocatcher.Host;
import com.pelrezo.videocatcher.ProxyService_;
import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.fb.InviteAndroidFriendsActivity;
import com.pelrezo.videocatcher.preferences.DownloadPrefs;
import com.pelrezo.videocatcher.preferences.PreferencesPage;
import com.pelrezo.videocatcher.view.Tab;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Drives whole screens under Robolectric. Tests that touch the network start the proxy service,
 * and an origin server where one is needed, then shut both down before returning.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns and removes the next activity the application started, or null when none is queued,
     * so each call consumes one start.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Opens the save screen as another app's ACTION_VIEW for an mp4 would, then types the given
     * name and presses save.
     */
    private SaveActivity_ saveFromView(String url, String name) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/mp4");
        SaveActivity_ activity = Robolectric.buildActivity(SaveActivity_.class, view).setup().get();
        // Advances the main looper's clock six seconds so anything the screen posts with a delay
        // runs before the name is typed over it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        ((EditText) activity.findViewById(R.id.filename)).setText(name);
        activity.findViewById(R.id.button_save).performClick();
        return activity;
    }

    @Test
    public void saveFromViewIntentWritesTheFileThroughTheService() throws Exception {
        ServiceController<ProxyService_> service = Host.startProxyService();
        HttpServer origin = Host.startOrigin("video/mp4", "movie".getBytes());
        new File(DownloadPrefs.getDownloadDirectory()).mkdirs();
        SaveActivity_ activity = saveFromView(Host.url(origin, "/movie.mp4"), "movie.mp4");
        final File saved = new File(DownloadPrefs.getDownloadDirectory(), "movie.mp4");
        // The write happens through the service, so this polls until all five bytes of "movie" are
        // on disk instead of checking once.
        Host.waitFor(() -> saved.exists() && saved.length() == 5);
        assertEquals("movie", new String(Files.readAllBytes(saved.toPath())));
        assertTrue(activity.isFinishing());
        service.destroy();
        origin.stop(0);
    }

    @Test
    public void emptyNameSavesNothingAndNamesStayInTheDownloadFolder() throws Exception {
        ServiceController<ProxyService_> service = Host.startProxyService();
        HttpServer origin = Host.startOrigin("video/mp4", "movie".getBytes());
        File folder = new File(DownloadPrefs.getDownloadDirectory());
        folder.mkdirs();
        // An empty name must not save anything, so the screen stays open.
        assertFalse(saveFromView(Host.url(origin, "/a.mp4"), "").isFinishing());

        // A name with "../" must stay inside the download folder. The file lands there as
        // escape.mp4 and nothing appears in the parent.
        saveFromView(Host.url(origin, "/a.mp4"), "../escape.mp4");
        final File inside = new File(folder, "escape.mp4");
        Host.waitFor(() -> inside.length() == 5);
        assertFalse(new File(folder.getParentFile(), "escape.mp4").exists());
        service.destroy();
        origin.stop(0);
    }

    @Test
    public void ratePromptShowsWhenDueAndItsButtonsAct() {
        // clear() drops earlier prompt state. An install time of just now means the prompt is not
        // due yet.
        RateMeActivity.getEditor().clear().putBoolean("enabled", true)
                .putLong("installed", System.currentTimeMillis()).commit();
        RateMeActivity.launchIfDue(app);
        assertNull(nextStarted());

        // Moving the install time four hours back makes the prompt due.
        RateMeActivity.getEditor().putLong("installed", System.currentTimeMillis() - AlarmManager.INTERVAL_HOUR * 4).commit();
        RateMeActivity.launchIfDue(app);
        Intent prompt = nextStarted();
        assertEquals(RateMeActivity.class.getName(), prompt.getComponent().getClassName());

        // The neutral button closes the prompt but leaves it able to show again.
        RateMeActivity later = Robolectric.buildActivity(RateMeActivity.class, prompt).setup().get();
        later.findViewById(R.id.button_neutral).performClick();
        assertTrue(later.isFinishing());
        assertTrue(RateMeActivity.canShowRating());

        RateMeActivity rate = Robolectric.buildActivity(RateMeActivity.class, prompt).setup().get();
        // The positive button opens the market listing for this package and turns the prompt off
        // for good. Even a reset shownat does not bring it back.
        rate.findViewById(R.id.button_positive).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted().getDataString());
        assertFalse(RateMeActivity.canShowRating());
        RateMeActivity.getEditor().putLong("shownat", 0).commit();
        RateMeActivity.launchIfDue(app);
        assertNull(nextStarted());
    }

    @Test
    public void stickitDialogInstallsThroughAppStoreActivity() {
        // A plain Activity hosts the dialog, so the store start is read from that activity, not
        // from the application.
        Activity save = Robolectric.buildActivity(Activity.class).setup().get();
        SaveActivity.showStickitMissingDialog(save, "com.pelrezo.stickit");
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        Intent store = shadowOf(save).getNextStartedActivity();
        assertEquals(AppStoreActivity.class.getName(), store.getComponent().getClassName());

        // The store screen only forwards. It starts the market URI for the package it was given
        // and finishes itself.
        AppStoreActivity activity = Robolectric.buildActivity(AppStoreActivity.class, store).setup().get();
        assertEquals("market://details?id=com.pelrezo.stickit", nextStarted().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserPicksTheDownloadFolder() {
        // Points the download preference at a private folder with one subfolder, so the chooser's
        // last row is that subfolder.
        File home = new File(app.getFilesDir(), "home");
        new File(home, "movies").mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(DownloadPrefs.KEY_DOWNLOAD_DIRECTORY, home.getPath()).commit();
        PreferencesPage page = Robolectric.buildActivity(PreferencesPage.class).setup().get();
        Preference directory = page.findPreference(DownloadPrefs.KEY_DOWNLOAD_DIRECTORY);
        directory.getOnPreferenceClickListener().onPreferenceClick(directory);
        Intent choose = shadowOf(page).getNextStartedActivityForResult().intent;

        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, choose).setup().get();
        int row = chooser.getListAdapter().getCount() - 1;
        shadowOf(chooser.getListView()).performItemClick(row);
        chooser.findViewById(R.id.button_ok).performClick();
        Intent chosen = shadowOf(chooser).getResultIntent();
        assertEquals(new File(home, "movies").getPath(), chosen.getData().getPath());

        // Delivering the chooser's result back to the preferences page must both store the path
        // and refresh the summary.
        shadowOf(page).receiveResult(choose, Activity.RESULT_OK, chosen);
        assertEquals(new File(home, "movies").getPath(), DownloadPrefs.getDownloadDirectory());
        assertEquals(DownloadPrefs.getDownloadDirectory(), directory.getSummary());
    }

    @Test
    public void chosenHistoryEntryOpensInTheMainScreen() {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        HistoryFragment list = (HistoryFragment) history.getSupportFragmentManager().getFragments().get(0);
        // Replaces the history list with one known URL so the click at position 0 has a fixed
        // target.
        list.setListAdapter(new ArrayAdapter<String>(history, android.R.layout.simple_list_item_1,
                new String[] {"http://example.com/seen"}));
        // Choosing an entry hands it to the main screen as ACTION_SEND and closes history.
        list.onListItemClick(list.getListView(), null, 0, 0);
        Intent send = nextStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(history.isFinishing());

        ServiceController<ProxyService_> service = Host.startProxyService();
        // The main screen needs the proxy service running. Fed that ACTION_SEND, it must load the
        // URL in its current tab.
        PhoneActivity main = Robolectric.buildActivity(PhoneActivity.class, send).setup().get();
        Tab tab = (Tab) ((BaseFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_webview)).getCurrentTab();
        assertEquals("http://example.com/seen", shadowOf((android.webkit.WebView) tab.getWebView()).getLastLoadedUrl());
        service.destroy();
    }

    @Test
    public void removeAdsInvitesFriendsAndInvitesHideTheAdsAtTheNextStart() {
        ServiceController<ProxyService_> service = Host.startProxyService();
        PhoneActivity main = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        // Ads show by default. The remove-ads item starts the friend invite screen once the looper
        // has run.
        assertTrue(AdFragment.showAds());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_remove_ads));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(InviteAndroidFriendsActivity.class.getName(), nextStarted().getComponent().getClassName());

        ArrayList<String> invited = new ArrayList<String>(Arrays.asList("1", "2"));
        // The invite result arrives as a local "ads_invited" broadcast with the invited ids. After
        // it ads are off, and a fresh main screen creates no ad views.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("ads_invited").putStringArrayListExtra("user_ids", invited));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AdFragment.showAds());
        PhoneActivity next = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        assertTrue(next.adFragment.views.isEmpty());
        service.destroy();
    }
}
