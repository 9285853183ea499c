/*
 * Handles a request to save a remote media URI in one of two modes, chosen by the SLAVE_MODE
 * extra. In slave mode it shows an empty layout and runs an HttpDownloadTask with no-cache
 * headers, the passed cookies and user agent, and the web view's proxy. It then toasts the outcome
 * and closes. Otherwise it shows a filename form and optional banner and interstitial ads, and
 * binds ProxyService to obtain a DownloadService interface. The form is enabled by the binding and
 * ad callbacks, or by a five-second timer when ads are on. Saving copies the URI into the download
 * directory, then shows the interstitial or closes, and a close after a successful copy may lead
 * to a rating prompt.
 */
package com.welnevel.videodownloader.ui;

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

import butterknife.Bind;
import butterknife.BindString;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.welnevel.videodownloader.BuildFlags;
import com.welnevel.videodownloader.DownloadService;
import com.welnevel.videodownloader.ProxyService;
import com.welnevel.videodownloader.util.DisplayUtils;
import com.welnevel.videodownloader.util.HttpDownloadTask;
import com.welnevel.videodownloader.util.PackageUtils;
import com.welnevel.videodownloader.preferences.AppPreferences;
import com.welnevel.videodownloader.view.MoPubView;
import com.welnevel.videodownloader.view.WebView;

import java.io.File;
import java.io.IOException;

import org.apache.http.StatusLine;

import videodownloader.R;

public class SaveActivity extends Activity implements MoPubInterstitial.InterstitialAdListener {

    private static final String TAG = "SaveActivity";

    private MoPubView adView;
    private MoPubInterstitial interstitial;
    /**
     * Set as soon as bindService is requested, so onDestroy unbinds only when a bind was made.
     */
    private boolean serviceBound;
    /**
     * Null until onServiceBound runs, and null again after disconnection. saveFile calls copy on
     * it.
     */
    private DownloadService downloadService;

    private Uri sourceUri;
    private String mimeType;
    private String cookies;
    private String userAgent;
    private File downloadDir;
    /**
     * True when the SLAVE_MODE extra is set. Such instances never inflate the form, so every
     * form-only path checks this flag.
     */
    private boolean slaveMode;
    /**
     * Set only after a copy call returns without throwing. finish reads it to decide whether to
     * ask for a rating.
     */
    private boolean downloadCompleted;

    @Bind(R.id.filename) protected EditText txtFilename;
    @Bind(R.id.button_save) protected Button btnSave;
    @Bind(R.id.button_view) protected Button btnPreview;
    @Bind(R.id.button_cancel) protected Button btnCancel;

    @Bind(R.id.progress) protected ProgressBar mProgress;
    @Bind(R.id.download_adstub) protected ViewStub mAdStub;
    @BindString(R.string.ads_interstitial_tabs) protected String mInterstitialID;

    /**
     * Forwards the binding callbacks to onServiceBound and onServiceUnbound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            onServiceBound(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            onServiceUnbound(className);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cookies = getIntent().getStringExtra("COOKIES");
        userAgent = getIntent().getStringExtra("USER_AGENT");
        // Read here so slave mode has the URI. setupViews reads it again for VIEW intents.
        sourceUri = getIntent().getData();

        slaveMode = getIntent().getBooleanExtra("SLAVE_MODE", false);
        if (slaveMode) {
            setContentView(R.layout.view_empty);
            // Both callbacks finish the activity, so in slave mode it lives only until the request
            // succeeds or fails.
            HttpDownloadTask task = new HttpDownloadTask(sourceUri.toString(), new HttpDownloadTask.DownloadCallback() {
                @Override
                public void onError(Exception exception) {
                    showToast(exception.getMessage());
                    finish();
                }

                @Override
                public void onSuccess(StatusLine statusLine) {
                    showToast(R.string.toast_download_started);
                    finish();
                }
            });
            task.addHeader("Pragma", "no-cache")
                    .addHeader("Cache-Control", "no-cache")
                    .setCookies(cookies)
                    .setProxy(WebView.getProxy())
                    .setUserAgent(userAgent)
                    .execute();
        } else {
            setContentView(R.layout.activity_save_download);
            ButterKnife.bind(this);
            // The ads and the timer exist only when AdConfig enables them. Otherwise interstitial
            // stays null, and onServiceBound alone enables the form.
            if (AdConfig.isEnabled()) {
                adView = (MoPubView) mAdStub.inflate();
                adView.setKeywords(AdConfig.getKeywords());
                adView.loadAd();

                interstitial = new MoPubInterstitial(this, mInterstitialID);
                interstitial.setInterstitialAdListener(this);
                interstitial.setKeywords(AdConfig.getKeywords());
                interstitial.load();

                // After 5000 ms this enables the form whether or not the service has bound or the
                // interstitial has loaded.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setControlsEnabled(true);
                    }
                }, 5000);
            }
        }
        // Called in both modes, but it does its work only outside slave mode.
        setupViews();
    }

    protected void bindDownloadService(Intent intent) {
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // The flag is set right after the request, so unbindDownloadService pairs one unbind with
        // the bind, and repeated calls do nothing.
        serviceBound = true;
    }

    protected void unbindDownloadService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (interstitial != null) {
            interstitial.destroy();
        }
        if (adView != null) {
            adView.destroy();
        }
        // Guarded by serviceBound, so this does nothing in slave mode, where no bind was made.
        unbindDownloadService();
    }

    protected void setupViews() {
        if (!slaveMode) {
            // The form stays disabled until onServiceBound, an interstitial callback or the ad
            // timer enables it.
            setControlsEnabled(false);
            TextView txtWarning = (TextView) findViewById(R.id.txtWarning);
            View warningView = (View) txtWarning.getParent();
            downloadDir = new File(AppPreferences.getDownloadDir());

            final Intent intent = getIntent();
            final String action = intent.getAction();

            try {
                final File sdcard = Environment.getExternalStorageDirectory();
                final long maxBytes = DisplayUtils.getAvailableBytes(sdcard);
                // The threshold is 512 × 1024 × 1024 = 536,870,912 bytes. For example, 300 MiB
                // free shows the low-disk warning with the formatted size, while 1 GiB free hides
                // it.
                if (maxBytes < 512 * 1024 * 1024) {
                    warningView.setVisibility(View.VISIBLE);
                    txtWarning.setText(String.format(getString(R.string.error_low_disk), DisplayUtils.formatSize(maxBytes)));
                } else {
                    warningView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // If measuring free space throws, the warning falls back to whether external
                // storage is mounted.
                String state = Environment.getExternalStorageState();
                if (!Environment.MEDIA_MOUNTED.equals(state)) {
                    warningView.setVisibility(View.VISIBLE);
                    txtWarning.setText("external memory is not available");
                } else {
                    warningView.setVisibility(View.GONE);
                }
            }

            if (Intent.ACTION_VIEW.equals(action)) {
                sourceUri = intent.getData();
                mimeType = intent.resolveType(this.getApplicationContext());
                final Bundle extras = intent.getExtras();
                // The name comes from EXTRA_TITLE when present, and is otherwise guessed from the
                // URI path and MIME type. For other actions the field stays empty, and onSave
                // ignores an empty name.
                String filename = extras != null ? extras.getString(Intent.EXTRA_TITLE) : null;
                if (filename == null) {
                    filename = URLUtil.guessFileName(sourceUri.getPath(), null, mimeType);
                }
                txtFilename.setText(filename);
                txtFilename.setSelectAllOnFocus(true);
            }

            /* check if feature is supported */
            if (!BuildFlags.stickitSupported) {
                // Preview is hidden when the build flag is off, or when the viewer package is
                // neither installed nor reachable through a store intent.
                btnPreview.setVisibility(View.GONE);
            } else if (PackageUtils.isInstalled(this, "com.pelrezo.stickit")
                    || PackageUtils.createStoreIntent(this, "com.pelrezo.stickit") != null) {
                /* stickit is installed or we can launch android market link */
            } else {
                btnPreview.setVisibility(View.GONE);
            }
            // onServiceBound treats the ProxyService binder as a DownloadService.
            bindDownloadService(new Intent(this, ProxyService.class));
        }
    }

    private void showToast(int resid) {
        Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private void saveFile(Uri sourceUri) {
        // Without a source URI there is nothing to copy, so the activity just closes.
        if (sourceUri == null) {
            finish();
            return;
        }
        final String name, fileName;
        name = txtFilename.getText().toString();
        fileName = DisplayUtils.uniqueFileName(downloadDir, name);
        downloadDir.mkdirs();
        try {
            final File target = new File(downloadDir, fileName);
            // Rejects names that resolve outside the download directory, such as "../x.mp4". The
            // exception is reported the same way as any copy failure.
            if (!isInsideDir(downloadDir, target)) {
                throw new IllegalArgumentException("Invalid file name: " + name);
            }
            downloadService.copy(sourceUri, Uri.fromFile(target), mimeType);
            downloadCompleted = true;
        } catch (Throwable e) {
            showToast(e.getMessage());
            Log.e(TAG, e.getMessage(), e);
        }
        // Runs after both success and failure. A ready interstitial is shown and
        // onInterstitialDismissed finishes the activity; otherwise the activity finishes here.
        if (interstitial != null && interstitial.isReady()) {
            interstitial.show();
        } else {
            finish();
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        // The trailing separator stops a sibling such as /sdcard/Download2/a from matching the
        // base /sdcard/Download/.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        // Canonical paths resolve ".." and symbolic links before the prefix test.
        return file.getCanonicalPath().startsWith(base);
    }

    protected void setControlsEnabled(boolean enabled) {
        // Skipped while finishing, because the 5-second timer or an ad callback can arrive after
        // finish().
        if (!isFinishing()) {
            txtFilename.setEnabled(enabled);
            btnSave.setEnabled(enabled);
            btnPreview.setEnabled(enabled);
            btnCancel.setEnabled(enabled);
            mProgress.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
    }

    @OnClick(R.id.button_save)
    public void onSave(View v) {
        if (txtFilename.getText().length() > 0) {
            // Controls are disabled first, so a second tap cannot start another copy.
            setControlsEnabled(false);
            saveFile(sourceUri);
        }
    }

    @OnClick(R.id.button_cancel)
    public void onCancel(View v) {
        finish();
    }

    @OnClick(R.id.button_view)
    public void onPreview(View v) {
        // Targets an explicit component in the viewer package, and FLAG_ACTIVITY_NEW_TASK starts
        // it in its own task.
        final ComponentName stickitComponent = new ComponentName("com.pelrezo.stickit", "com.pelrezo.stickit.ProxyActivity");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setComponent(stickitComponent);
            if (mimeType != null) {
                intent.setDataAndType(sourceUri, mimeType);
            } else {
                intent.setData(sourceUri);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showStickitMissingDialog(this, stickitComponent.getPackageName());
        }
    }

    /**
     * Static, so it can be shown with any context. Its positive button opens the store page for
     * the viewer package through AppStoreActivity.
     */
    public static void showStickitMissingDialog(final Context context, final String packageId) {
        Dialog dialog = new DialogBuilder(context)
                .setIconRes(android.R.drawable.ic_dialog_info)
                .setMessage(context.getString(R.string.stickitNotFound))
                .setImageRes(R.drawable.stickit)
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

    void onServiceBound(IBinder binder) {
        // asInterface wraps the binder as the DownloadService that saveFile's copy call uses.
        downloadService = DownloadService.DownloadServiceStub.asInterface(binder);
        // With ads off (null interstitial) or an ad already loaded, binding was the last thing the
        // form waited for. If the ad is still loading, onInterstitialLoaded enables the form; if
        // the ad already failed, the timer does.
        if (interstitial == null || interstitial.isReady()) {
            setControlsEnabled(true);
        }
    }

    void onServiceUnbound(ComponentName className) {
        // Losing the service leaves save unusable, so the screen closes unless it is already
        // closing.
        downloadService = null;
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // Enables the form only if the service is already bound; otherwise onServiceBound does it
        // when binding completes.
        if (downloadService != null) {
            setControlsEnabled(true);
        }
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        // A failed ad enables the form only if the service is bound. A later binding sees isReady
        // false and leaves enabling to the timer.
        if (downloadService != null) {
            setControlsEnabled(true);
        }

    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        // Keeps the form locked while the ad is on screen.
        setControlsEnabled(false);
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // Dismissal ends the flow that saveFile handed over to the ad.
        finish();
    }

    @Override
    public void finish() {
        // Only a normal-mode instance whose copy succeeded calls RateMeActivity, which applies its
        // own timing and opt-out checks before showing anything.
        if (!slaveMode && downloadCompleted) {
            RateMeActivity.showIfDue(this);
        }
        super.finish();
    }
}
