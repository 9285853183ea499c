/*
 * Asks for a file name and hands the viewed media URI to a bound download service; in slave mode
 * it instead starts the download at once and closes. onCreate reads the intent extras, sets the
 * layout and, unless ads are off, loads a banner and an interstitial. In SaveActivity_, setting
 * the layout runs setupFromIntent, which fills the name field, shows storage warnings and binds
 * the service. The controls stay disabled until the service is bound and the interstitial has
 * loaded or failed, or until a five-second timer fires. Saving starts the download and then shows
 * the interstitial if it is ready. finish launches the rating prompt after a successful save.
 */
package com.pelrezo.videocatcher.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.google.analytics.tracking.android.EasyTracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.pelrezo.videocatcher.DownloadService;
import com.pelrezo.videocatcher.DownloadServiceStub;
import com.pelrezo.videocatcher.ProxyService_;
import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.util.DialogBuilder;
import com.pelrezo.videocatcher.util.DownloadListener;
import com.pelrezo.videocatcher.util.DownloadRequest;
import com.pelrezo.videocatcher.util.FileUtils;
import com.pelrezo.videocatcher.preferences.DownloadPrefs;
import com.pelrezo.videocatcher.view.MoPubView;
import com.pelrezo.videocatcher.view.WebView;

import org.apache.http.StatusLine;

import java.io.File;
import java.io.IOException;

public class SaveActivity extends Activity implements MoPubInterstitial.InterstitialAdListener {

    protected EditText fileNameField;
    protected Button saveButton;
    protected Button viewButton;
    protected Button cancelButton;
    protected ProgressBar progressBar;
    protected ViewStub adStub;

    private MoPubInterstitial interstitial;
    protected String adUnitId;

    private MoPubView adView;
    private Chartboost chartboost;
    /**
     * Forwards bind events to onServiceBound and onServiceUnbound, so the activity owns the enable
     * and finish logic.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SaveActivity.this.onServiceBound(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            SaveActivity.this.onServiceUnbound(name);
        }
    };

    private DownloadService downloadService;

    private File saveDirectory;

    private Uri sourceUri;
    private String cookies;
    private String userAgent;

    /**
     * Guards unbindDownloadService, since unbindService throws IllegalArgumentException for a
     * connection that is not registered.
     */
    private boolean serviceBound;
    /**
     * Set only after download() returns without throwing; finish uses it to decide on the rating
     * prompt.
     */
    private boolean saved;
    /**
     * From the SLAVE_MODE extra; it skips the UI, ads, service binding and rating prompt.
     */
    private boolean slaveMode;
    private String mimeType;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // These are read before setContentView because, in SaveActivity_, setting the layout runs
        // setupFromIntent, which checks slaveMode.
        cookies = getIntent().getStringExtra("COOKIES");
        userAgent = getIntent().getStringExtra("USER_AGENT");
        sourceUri = getIntent().getData();
        slaveMode = getIntent().getBooleanExtra("SLAVE_MODE", false);

        if (slaveMode) {
            setContentView(R.layout.view_empty);
            // Downloads directly with no-cache headers, the caller's cookies and user agent, and
            // the web view's proxy. Both outcomes show a toast and close the activity.
            new DownloadRequest(sourceUri.toString(), new DownloadListener() {
                @Override
                public void onStarted(StatusLine status) {
                    showToast(R.string.toast_download_started);
                    finish();
                }

                @Override
                public void onFailure(Exception error) {
                    showToast(error.getMessage());
                    finish();
                }
            }).addHeader("Pragma", "no-cache")
              .addHeader("Cache-Control", "no-cache")
              .setCookies(cookies)
              .setProxy(WebView.getProxy())
              .setUserAgent(userAgent)
              .execute();
        } else {
            setContentView(R.layout.activity_save_download);

            // With ads off the method stops here: interstitial stays null, so onServiceBound
            // enables the controls by itself and no timer is posted.
            if(!AdFragment.showAds())
                return;

            adView = (MoPubView) adStub.inflate();
            adView.setAdUnitId(AdFragment.adUnitIdOne);
            adView.setKeywords(AdFragment.getKeywords());
            adView.loadAd();

            // Setup MoPub interstitial
            chartboost = Chartboost.sharedChartboost();
            // adUnitId must already be set here; SaveActivity_ assigns it before calling this
            // onCreate.
            this.interstitial = new MoPubInterstitial(this, adUnitId);
            this.interstitial.setInterstitialAdListener(this);
            this.interstitial.setKeywords(AdFragment.getKeywords());
            this.interstitial.load();

            // Enable the controls after a delay even if the interstitial has not loaded
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    setControlsEnabled(true);
                }
            }, 5000);
        }
    }

    @Override protected void onStop() {
        super.onStop();

        // chartboost is null in slave mode or with ads off, hence the checks.
        if(chartboost != null)
            chartboost.onStop(this);

        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override protected void onStart() {
        super.onStart();

        if(chartboost != null)
            chartboost.onStart(this);

        EasyTracker.getInstance(this).activityStart(this);
    }

    protected void bindDownloadService(Intent intent) {
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    protected void unbindDownloadService() {
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the ad objects and the service binding. Each is guarded because slave mode and
        // the ads-off path leave some of them unset.
        if(interstitial != null) interstitial.destroy();

        if(chartboost != null)
            chartboost.onDestroy( this );

        if(adView != null) adView.destroy();
        unbindDownloadService();
    }

    protected void setupFromIntent() {
        if(slaveMode) return;

        // Controls start disabled; onServiceBound, the interstitial callbacks or the five-second
        // timer turn them back on.
        setControlsEnabled(false);

        final TextView warning = (TextView) findViewById(R.id.txtWarning);
        // The warning's parent row is shown or hidden as a whole.
        final View warningCell = (View) warning.getParent();

        saveDirectory = new File(DownloadPrefs.getDownloadDirectory());

        Intent intent = getIntent();
        String action = intent.getAction();

        try {
            long available = FileUtils.getAvailableSpace(Environment.getExternalStorageDirectory());
            // The threshold is 512 MiB (536870912 bytes). For example, 300 MiB free shows the
            // error_low_disk text with the size formatted by FileUtils.formatSize.
            if(available < 536870912L) {
                warningCell.setVisibility(View.VISIBLE);
                warning.setText(String.format(getString(R.string.error_low_disk), FileUtils.formatSize(available)));
            } else {
                warningCell.setVisibility(View.GONE);
            }
        } catch(Exception e) {
            if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                warningCell.setVisibility(View.VISIBLE);
                warning.setText("external memory is not available");
            } else {
                warningCell.setVisibility(View.GONE);
            }
        }

        // Only ACTION_VIEW intents fill the name. EXTRA_TITLE wins over a name guessed from the
        // URI path and the resolved MIME type; for example, a path ending in clip.mp4 gives
        // clip.mp4.
        if(Intent.ACTION_VIEW.equals(action)) {
            sourceUri = intent.getData();

            mimeType = intent.resolveType(getApplicationContext());

            String fileName = null;

            Bundle extras = intent.getExtras();
            if(extras != null) {
                fileName = extras.getString(Intent.EXTRA_TITLE);
            }

            if(fileName == null) {
                fileName = URLUtil.guessFileName(sourceUri.getPath(), null, mimeType);
            }

            fileNameField.setText(fileName);
            fileNameField.setSelectAllOnFocus(true);
        }

        // The preview button is hidden only when the viewer package is neither installed nor has a
        // store intent to offer.
        if(!DialogBuilder.isInstalled(this, "com.pelrezo.stickit")
                && DialogBuilder.storeViewIntent(this, "com.pelrezo.stickit") == null) {
            viewButton.setVisibility(View.GONE);
        }

        // Binding comes last, after the views are set up, so onServiceBound can enable them.
        bindDownloadService(new Intent(this, ProxyService_.class));
    }

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void saveToFile(Uri uri) {
        // A null source closes the activity without saving.
        if(uri == null) {
            finish();
            return;
        }

        // getName drops any directory parts the user typed, so "a/b.mp4" becomes "b.mp4" before it
        // goes through FileUtils.uniqueFileName with saveDirectory.
        String entryName = FileUtils.uniqueFileName(saveDirectory, new File(fileNameField.getText().toString()).getName());

        // Creates the folder first; mkdirs just returns false when it already exists.
        saveDirectory.mkdirs();

        try {
            File target = new File(saveDirectory, entryName);
            // The canonical check rejects names that resolve outside the folder; the exception
            // lands in the catch below and becomes a toast.
            if(!isInsideDirectory(saveDirectory, target)) {
                throw new IllegalArgumentException(entryName);
            }
            downloadService.download(uri, Uri.fromFile(target), mimeType);
            saved = true;
        } catch(Throwable error) {
            showToast(error.getMessage());
            Log.e("SaveActivity", error.getMessage(), error);
        }

        // Whether or not saving worked, a ready interstitial is shown and its dismissal finishes
        // the activity; otherwise the activity finishes right away.
        if (interstitial != null && interstitial.isReady()) {
            interstitial.show();
        } else {
            finish();
        }
    }

    /**
     * Appending the separator keeps out a sibling that shares a prefix: with /sdcard/Videos,
     * /sdcard/Videos2/x.mp4 fails while /sdcard/Videos/x.mp4 passes. Canonical paths also resolve
     * ".." and symbolic links first.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        if(!base.endsWith(File.separator)) base += File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    protected void setControlsEnabled(boolean enabled) {
        // Skipped once finishing, since the delayed timer or an ad callback can fire after finish.
        // The progress bar is visible exactly while the controls are disabled.
        if(!isFinishing()) {
            fileNameField.setEnabled(enabled);
            saveButton.setEnabled(enabled);
            viewButton.setEnabled(enabled);
            cancelButton.setEnabled(enabled);
            progressBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
    }

    public void onSave(View view) {
        // An empty name is ignored. The controls are disabled first, so a second tap cannot start
        // another download.
        if(fileNameField.getText().length() > 0) {
            setControlsEnabled(false);
            saveToFile(sourceUri);
        }
    }

    public void onCancel(View view) {
        finish();
    }

    /**
     * Opens the source in the viewer app's ProxyActivity by explicit component, passing the MIME
     * type when one was resolved. If that app is missing, a dialog offers its store page.
     */
    public void onPreview(View view) {
        ComponentName component = new ComponentName("com.pelrezo.stickit",
                "com.pelrezo.stickit.ProxyActivity");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setComponent(component);
            if(mimeType != null) {
                intent.setDataAndType(sourceUri, mimeType);
            } else {
                intent.setData(sourceUri);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch(ActivityNotFoundException e) {
            showStickitMissingDialog(this, component.getPackageName());
        }
    }

    /**
     * Static, so other screens can show the same prompt with any Context. The positive button
     * opens the viewer's store page through AppStoreActivity, and the dialog can be cancelled.
     */
    public static void showStickitMissingDialog(final Context context, String packageName) {
        final Dialog dialog = new MessageDialog(context)
                .setTitleIcon(android.R.drawable.ic_dialog_info)
                .setMessage(context.getString(R.string.stickitNotFound))
                .setIcon(R.drawable.stickit)
                .setButton(DialogInterface.BUTTON_POSITIVE, R.string.installFromMarket, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppStoreActivity.start(context, "com.pelrezo.stickit");
                    }
                });

        dialog.setTitle(R.string.notfound);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Enables the controls only when there is no interstitial or it is already loaded; otherwise
     * onInterstitialLoaded or onInterstitialFailed does it once the ad settles.
     */
    void onServiceBound(IBinder service) {
        downloadService = DownloadServiceStub.asInterface(service);
        if(interstitial == null || interstitial.isReady()) {
            setControlsEnabled(true);
        }
    }

    void onServiceUnbound(ComponentName name) {
        // Losing the service ends the screen, since saving needs it.
        downloadService = null;
        if(!isFinishing()) finish();
    }

    @Override public void onInterstitialLoaded(MoPubInterstitial ad) {
        // Counterpart of onServiceBound: whichever of the two events comes second enables the
        // controls.
        if(downloadService != null) {
            setControlsEnabled(true);
        }
    }

    @Override public void onInterstitialFailed(MoPubInterstitial ad, MoPubErrorCode errorCode) {
        if(downloadService != null) {
            setControlsEnabled(true);
        }
    }

    @Override public void onInterstitialShown(MoPubInterstitial ad) {
        // Keeps the controls disabled while the ad covers the screen.
        setControlsEnabled(false);
    }

    @Override public void onInterstitialClicked(MoPubInterstitial ad) { }

    @Override public void onInterstitialDismissed(MoPubInterstitial ad) {
        // Dismissing the ad completes the save flow.
        finish();
    }

    @Override public void finish() {
        // The rating prompt is offered only after a successful save from the full UI, and before
        // super.finish.
        if(!slaveMode && saved) RateMeActivity.launchIfDue(this);
        super.finish();
    }
}
