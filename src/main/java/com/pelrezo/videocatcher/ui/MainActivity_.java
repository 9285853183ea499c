package com.pelrezo.videocatcher.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.pelrezo.videocatcher.DownloadController;
import com.pelrezo.videocatcher.IDownload;
import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.download.DownloadHandler;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Binds activity_main into MainActivity's fields, inflates the main menu and hands its items to
 * MainActivity.
 */
public abstract class MainActivity_ extends MainActivity implements DownloadHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The panel's fragments read the downloads while the layout is inflated.
        adapterHost = new DownloadController(this);
        // Runs after adapterHost is set, as the comment above explains, and before setContentView
        // binds the views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    private void bindViews() {
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        statusBar = (StatusBarFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_status);
        // Looks up by tag first, so a fragment restored after recreation is reused and not added
        // twice.
        adFragment = (AdFragment) getSupportFragmentManager().findFragmentByTag("ads");
        if (adFragment == null) {
            adFragment = new AdFragment();
            // The commit runs asynchronously, so the new fragment is not attached yet when
            // setupPanels runs.
            getSupportFragmentManager().beginTransaction().add(adFragment, "ads").commit();
        }
        // Runs after the fields are bound since the panels read them.
        setupPanels();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each overload binds after super, once the new views exist.
        super.setContentView(layoutResID);
        bindViews();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        bindViews();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        bindViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Items are always inflated; super's result decides whether the menu shows.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_downloads:
                openDownloads();
                return true;
            case R.id.menu_history:
                startActivity(new Intent(this, HistoryActivity.class));
                return true;
            case R.id.menu_remote_session:
                openRemoteSession();
                return true;
            case R.id.menu_preferences:
                openPreferences();
                return true;
            case R.id.menu_remove_ads:
                broadcastRemoveAds();
                return true;
            case R.id.menu_exit:
                confirmExit();
                return true;
        }
        // Other ids go to super.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDownloadSelected(IDownload download) {
        handleDownload(download);
    }

    @Override
    public DownloadController getQueue() {
        return adapterHost;
    }

    @Override
    public void setRunning(boolean running) {
        // The screen stays on while running, and the flag is cleared otherwise.
        if (running) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void handleClick() {
        togglePanel();
    }
}
