/*
 * Shows one download as a list row and keeps its widgets in step with a remote IDownload.
 * bindDownload stores the download and fills the fixed fields once for each new instance.
 * refreshState then passes the current state to updateState, which redraws text, colors and the
 * progress bar by comparing against the cached mDownloadState and mDownloadSavedPath.
 * updateButtons runs against those cached values before they are overwritten. The protected action
 * methods are for click handlers set by a subclass, which must assign the widget fields (mStatus
 * at least) and call setupAds before the first bind.
 */
package com.pelrezo.videocatcher.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;
import com.pelrezo.videocatcher.App;
import com.pelrezo.videocatcher.BuildInfo;
import com.pelrezo.videocatcher.IDownload;
import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.Store;
import com.pelrezo.videocatcher.util.DialogBuilder;
import com.pelrezo.videocatcher.util.DownloadListener;
import com.pelrezo.videocatcher.util.DownloadRequest;
import com.pelrezo.videocatcher.util.FileUtils;
import com.pelrezo.videocatcher.util.IconResolver;
import com.pelrezo.videocatcher.fb.PublishActivity;
import com.pelrezo.videocatcher.preferences.DownloadPrefs;
import com.pelrezo.videocatcher.ui.AdFragment;
import com.pelrezo.videocatcher.ui.FilenameChooserDialog;
import com.pelrezo.videocatcher.ui.MainActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.pretty.time.PrettyTime;

/**
 * List row for one IDownload: binds its fields, then redraws status and buttons only when the
 * state number or saved path changed since the last refresh.
 */
public class DownloadItemView extends LinearLayout {
  protected TextView mTitle;
  protected TextView mMimeType;
  protected TextView mDate;
  protected TextView mDestination;
  protected TextView mStatus;
  protected TextView mEta;
  protected Button mDeleteButton;
  protected Button mSaveButton;
  protected Button mViewButton;
  protected Button mSendButton;
  protected Button mTryAgainButton;
  protected ProgressBar mProgressBar;
  protected ImageView mIcon;
  protected ViewStub mAdStub;
  protected View mShareButton;  

  /**
   * Supplied by a subclass: mStatusColor is used for a completed, unsaved download and
   * mStatusErrorColor for the error and deleted states.
   */
  protected int mStatusColor;
  protected int mStatusErrorColor;
  
  /**
   * Every refresh and action reads this download, so none of them may run before bindDownload has
   * set it.
   */
  IDownload mDownload;

  /**
   * Total bytes, negative when unknown; used to compute percent and remaining bytes, not as the
   * bar's own max.
   */
  private long mProgressBarMax;

  /**
   * State number drawn by the last refresh; -1 matches no state and forces a full redraw.
   */
  private int mDownloadState;
  /**
   * Last saved path drawn, compared by reference, so an equal but different String instance still
   * counts as a change.
   */
  private String mDownloadSavedPath;
  /**
   * Default status text color captured in setupAds and restored when the saved path is cleared.
   */
  private int mStatusOkColor;

  /**
   * Held weakly so the row does not keep a dialog fragment reachable; dismissDialog closes it
   * after delete or retry.
   */
  private WeakReference<DialogFragment> mDialog;

  /**
   * Reused to hold a remaining duration in milliseconds, not a calendar time.
   */
  private Date mEtaDate = new Date();
  /**
   * Counting from the epoch lets an ETA duration held in mEtaDate be phrased as a relative time.
   */
  private PrettyTime mPrettyTime = new PrettyTime(new Date(0));

  /**
   * Ad banner, non-null only when setupAds inflated the stub.
   */
  private MoPubView mAdView;
  /**
   * Uses the active-download layout.
   */
  public DownloadItemView (Context context) {
    this(context, R.layout.item_download_active);
  }

  /**
   * Inflates the layout as children of this row; the widget fields stay null until a subclass
   * looks them up.
   */
  public DownloadItemView (Context context, int layoutResId) {
    super(context);
    inflate(context, layoutResId, this);
  }
    
  /**
   * Must run after mStatus is assigned, because it reads that view's colors; the ad stub is
   * inflated only when AdFragment.isAdFree() returns true and the layout has the stub.
   */
  protected void setupAds() {
    //store the default color of the status field
    mStatusOkColor = mStatus.getTextColors().getDefaultColor();
    if (AdFragment.isAdFree() && mAdStub != null) {
      mAdView = (MoPubView) mAdStub.inflate();
      mAdView.setAdUnitId(AdFragment.adUnitIdOne);
      mAdView.setAutorefreshEnabled(true);
    }

  }
  public void setTitle(String title) {
    if (mTitle != null) {
      mTitle.setText(title);
    }
  }
  
  public void setStatus(String status){
    if (mStatus != null) {
      mStatus.setText(status);
    }
  }

  public void setMime(String mime) {
    if (mMimeType != null){
      mMimeType.setText(mime);
    }
  }

  /**
   * A negative value turns the bar indeterminate and leaves its progress unchanged; a value of
   * zero or more sets progress but does not leave indeterminate mode, which only setProgressMax
   * does.
   */
  public void setProgress(int progress) {
    if (mProgressBar != null) {
      if (progress < 0) {
        mProgressBar.setIndeterminate(true);
      } else {
        mProgressBar.setProgress(progress);
      }
    }
    
  }
  
  /**
   * For example, -1 gives an indeterminate bar, while 100 clears indeterminate mode and makes a
   * percent bar.
   */
  public void setProgressMax(int max) {
    if (mProgressBar != null) {
      mProgressBar.setIndeterminate(max < 0 );
      if (max >= 0) { 
        mProgressBar.setMax(max);
      }
    }

  }
  
  public void setIcon(int resId) {
    if (mIcon != null) {
      mIcon.setImageResource(resId);
    }
  }

  /**
   * Takes milliseconds since the epoch, as java.util.Date does, and formats them in the device
   * locale.
   */
  public void setDate(long unixdate) {
    if (mDate != null) {
      mDate.setText(new Date(unixdate).toLocaleString());
    }
  }

  /**
   * Null is ignored. Fields are rebound only when a different IDownload instance arrives; passing
   * the same instance again just refreshes.
   */
  public void bindDownload(IDownload download) {
    if (download == null) return;
    if (mDownload != download) {

      mDownload = download;
      try {
        mProgressBarMax = download.getTotalBytes();

        setTitle(download.getFileName());
        // The bar counts percent, so sizes above Integer.MAX_VALUE fit; an unknown size is
        // indeterminate.
        setProgressMax(mProgressBarMax < 0 ? -1 : 100);
        setDate(download.getLastModified());
        String mime = download.getMimeType();
        setIcon(IconResolver.iconForMimeType(mime));
        setMime(mime == null ? "" : mime);

        // The refresh at the end of this method then redraws status and buttons in full.
        mDownloadState = -1;
        // Seeded with a non-null path so a null saved path also differs and the destination row gets
        // shown or hidden on the first refresh.
        mDownloadSavedPath = App.getDownloadDir().getAbsolutePath();

        // Each new binding keys the ad to the download's title and loads it.
        if (mAdView != null) {
          mAdView.setKeywords(mDownload.getTitle());
          mAdView.loadAd();
        }
      } catch (RemoteException e) {
        // A failed remote call can leave the fields partly filled; the status color is still reset
        // below.
        Log.e("DownloadView", e.getMessage(), e);
      }
      
      // Clears a blue or error color left by an earlier download shown in this row.
      applyTextColor(mStatus, mStatusOkColor);
    }
    refreshState();
  }
  
  /**
   * Requires a bound download. Unchanged states are cheap, but the running state rewrites the
   * progress and status on every call.
   */
  public void refreshState() {
    try{
      updateState(mDownload.getState());
    } catch (RemoteException e) {
      Log.e("DownloadView", e.getMessage(), e);
    }
  }
  
  // States: 0 running, 1 complete, 2 error, 3 deleted, 4 copying
  private void updateState(int state) throws RemoteException {
    // Collects status text for the states that are not running; it stays empty when nothing
    // changed, so the text already shown is kept.
    final StringBuilder status = new StringBuilder();
    final String savedPath = mDownload.getSavedPath(); 
    // Only a new path instance updates the destination row and the base status color: blue with
    // the row shown, or the default color with the row hidden.
    if (mDownloadSavedPath != savedPath) {
      if (savedPath != null) {
        mStatus.setTextColor(Color.BLUE);
        if (mDestination != null) {
          ((View) mDestination.getParent()).setVisibility(View.VISIBLE);
        }
        applyText(mDestination, savedPath);
      } else {
        mStatus.setTextColor(mStatusOkColor);
        if (mDestination != null) {
          ((View) mDestination.getParent()).setVisibility(View.GONE);
        }
      }
    }

    // For example, two refreshes that both report state 0 with the same path instance skip this
    // block.
    if (mDownloadState != state || mDownloadSavedPath != savedPath) {
      // The ETA row is shown only while running.
      if (mEta != null) {
        setVisibilityOf((View) mEta.getParent(), state != 0 ? View.GONE : View.VISIBLE);
      }
      switch (state) {
        // Complete: a full bar, then 'saved' in blue when a path was chosen or 'complete' in
        // mStatusColor, followed by the total size.
        case 1 :
          setProgressMax(100);
          setProgress(100);
          if (savedPath != null) {
            status.append(getContext().getString(R.string.download_status_saved));
            applyTextColor(mStatus, Color.BLUE);
          } else {
            status.append(getContext().getString(R.string.download_status_complete));
            applyTextColor(mStatus, mStatusColor);
          }
          status.append(" - " + FileUtils.formatSize(mDownload.getTotalBytes()));
          break;

        // The running text comes from updateProgress instead.
        case 0 :
          break;

        // Error: an empty bar in the error color, with the remote error message appended.
        case 2 :
          setProgress(0);
          // A max of zero also clears indeterminate mode.
          setProgressMax(0);
          applyTextColor(mStatus, mStatusErrorColor);
          status.append(getContext().getString(R.string.download_status_error) + " : ");
          status.append(mDownload.getErrorMessage());
          break;
        case 3 :
          setProgress(0);
          setProgressMax(0);
          applyTextColor(mStatus, mStatusErrorColor);
          status.append(getContext().getString(R.string.download_status_deleted));
          break;

        // Copying shows an indeterminate bar and keeps the current status color.
        case 4 :
          setProgress(-1);
          status.append(getContext().getString(R.string.download_status_copying));
          break;
      }
    }
    // Must run before the cache is updated below, since updateButtons compares against the old
    // values.
    updateButtons(state);
    // Running rewrites the status on every call; other states rewrite it only when the switch
    // produced text.
    if (state == 0) {
      updateProgress();
    } else if (status.length() > 0) {
      setStatus(status.toString());
    }

    // Cache what was drawn so the next refresh can skip unchanged work.
    mDownloadState = state;
    mDownloadSavedPath = savedPath;
  }
  
  /**
   * Does nothing when the layout has no save button, and uses the same change test as updateState
   * against the cache that has not yet been updated.
   */
  private void updateButtons(int state) throws RemoteException {
    if (mSaveButton != null) {
      final String savedPath = mDownload.getSavedPath();
      if (mDownloadSavedPath != savedPath) {
        // With a saved path the save button reads cancel in red; chooseDestination then clears the
        // path.
        if (savedPath != null) {
          applyTextResource(mSaveButton, android.R.string.cancel);
          applyTextColor(mSaveButton, Color.RED);
        } else {
          applyTextResource(mSaveButton, R.string.save);
          applyTextColor(mSaveButton, mStatusOkColor);
        }
      }
            
      if (mDownloadState != state || mDownloadSavedPath != savedPath) {
        switch (state) {
          case 0 :
            setVisibilityOf(mTryAgainButton, View.GONE);
            setEnabledAndVisible(mSaveButton, true);
            setEnabledAndVisible(mDeleteButton, true);
            setEnabledAndVisible(mSendButton, false);
            setEnabledAndVisible(mViewButton, false);
            break;

          // Complete: save is offered only when no path is set, and hidden buttons keep their
          // space.
          case 1 :
            setEnabledAndVisible(mSaveButton, (savedPath == null));
            setEnabledAndVisible(mDeleteButton, true);
            setEnabledAndVisible(mSendButton, true);
            setEnabledAndVisible(mViewButton, true);
            setVisibilityOf(mTryAgainButton, View.GONE);
            break;

          // Error: only try again and delete remain visible.
          case 2 : 
            setVisibilityOf(mTryAgainButton, View.VISIBLE);
            setVisibilityOf(mDeleteButton, View.VISIBLE);
            setVisibilityOf(mSaveButton, View.GONE);
            setVisibilityOf(mSendButton, View.GONE);
            setVisibilityOf(mViewButton, View.GONE);
            break;

          // States 3, 4 and 5 leave only delete visible.
          case 3 :
          case 4 : 
          case 5 :
            setVisibilityOf(mTryAgainButton, View.GONE);
            setVisibilityOf(mDeleteButton, View.VISIBLE);
            setVisibilityOf(mSaveButton, View.GONE);
            setVisibilityOf(mSendButton, View.GONE);
            setVisibilityOf(mViewButton, View.GONE);
            break;
        }
      }
    }
  }

  /**
   * A zero rate skips the ETA to avoid dividing by zero.
   */
  private void updateProgress() throws RemoteException {

    // Example: 50,000 of 200,000 bytes at 10,000 bytes per second gives 25 percent and a remaining
    // time of 1000 * 150,000 / 10,000 = 15,000 ms.
    final long progress = mDownload.getDownloadedBytes();
    final long speed = mDownload.getSpeed();
    if (mProgressBarMax >= 0) {
      // The multiplication is done in long before the int cast, and a zero total shows 0 instead
      // of dividing by zero.
      setProgress(mProgressBarMax > 0 ? (int) (progress * 100 / mProgressBarMax) : 0);

      if (mEta != null && speed != 0) {
        final long delta = 1000 * (mProgressBarMax - progress) / speed;
        mEtaDate.setTime(delta);
        applyText(mEta, mPrettyTime.format(mEtaDate));
      }
      setStatus(String.format("%s / %s - (%s/s)", FileUtils.formatSize(progress),
          FileUtils.formatSize(mProgressBarMax), FileUtils.formatSize(speed)));
    } else {
      setStatus(String.format("%s - (%s/s)", FileUtils.formatSize(progress), FileUtils.formatSize(speed)));
    }
  }

  private void applyTextColor(TextView item, int color) {
    if (item != null) {
      item.setTextColor(color);
    }

  }
  
  private void applyText(TextView item, String text) {
    if (item != null) {
      item.setText(text);
    }

  }
  
  private void applyTextResource(TextView item, int resId) {
    if (item != null) {
      item.setText(getContext().getString(resId));
    }
  }
  
  private void setEnabledAndVisible(View view, boolean enabled) {
    if (view != null) {
      view.setEnabled(enabled);
      // A disabled view is hidden but keeps its space.
      view.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
      
    }

  }

  private void setVisibilityOf(View view, int visibility) {
    if (view != null) {
      view.setVisibility(visibility);
    }
   
  }

  public IDownload getDownload() {
    return mDownload;
  }

  /**
   * Closes the dialog from setDialog only if it is still reachable, visible and not already being
   * removed; state loss is allowed, and an IllegalStateException is ignored.
   */
  private void dismissDialog() {
    if (mDialog != null) {
      DialogFragment dialog = mDialog.get();
      if (dialog != null) {
        try{
          if (dialog.isVisible() && !dialog.isRemoving()){    
            dialog.dismissAllowingStateLoss();
          }
        } catch (IllegalStateException e) {
          // noop
        }
      }
    }
  }

  /**
   * Each call replaces the previous reference.
   */
  public void setDialog(DialogFragment dialog) {
    mDialog = new WeakReference<DialogFragment>(dialog);
  }

  /**
   * The saved copy takes precedence over the data file; null when neither is set or the remote
   * call fails.
   */
  private Uri getDownloadUri() {
    Uri uri = null;
    try {
      if (mDownload.getSavedPath() != null) {
        uri = Uri.fromFile(new File(mDownload.getSavedPath()));
      } else if (mDownload.getFilePath() != null) {
        uri = Uri.fromFile(new File(mDownload.getFilePath()));
      }
    } catch (NullPointerException | RemoteException e) {
    }
    return uri;
  }
  

  /**
   * Opens PublishActivity with the download's title, page link and size, plus a thumbnail service
   * URL that carries the page link as its url parameter.
   */
  protected void shareToFacebook(View widget) {
    Context context = getContext();
    if (context != null) {
      try{
        StringBuilder builder = new StringBuilder();
        final long size = mDownload.getTotalBytes();
        String link = mDownload.getPageUrl();
        // A size of zero or less leaves the description empty.
        if (size > 0)
          builder.append(FileUtils.formatSize(size));        
        
        // construct a new Facebook Share.
        Bundle params = new Bundle();
        params.putString("name", mDownload.getTitle());
        params.putString("caption", context.getString(R.string.fb_share_caption));
        params.putString("description", builder.toString());
        params.putString("link", link);
        params.putString("picture", Uri.parse("http://api.webthumbnail.org?width=200&height=200&format=jpg&screen=1024")
          .buildUpon().appendQueryParameter("url", link).build().toString());
        // An action linking to the app's share text is added only when DialogBuilder returns an
        // intent; otherwise no actions key is sent.
        JSONArray custom = new JSONArray();
        JSONObject action = new JSONObject();
        Intent intent = DialogBuilder.shareIntent(context.getPackageName());
        if (intent != null) {
          action.put("name", context.getString(R.string.fb_action_get_avd));
          action.put("link", intent.getStringExtra(Intent.EXTRA_TEXT));
          custom.put(action);
        }
        
        if (custom.length() > 0)
          params.putString("actions", custom.toString());
        context.startActivity(PublishActivity.createIntent(getContext(), params));
        // Each share or open action asks for a rating after handing off to the other activity.
        MainActivity.requestRateMe();
      } catch (RemoteException e) {
        Log.e("DownloadView", e.getMessage(), e);
      } catch (JSONException e) {
      }
    }
  }

  /**
   * Shares the file name plus a signature as plain text; no file is attached.
   */
  protected void shareText(View widget) {
    Intent intent;
    try {
      intent = new Intent(Intent.ACTION_SEND);
      // Google Play builds use their own signature string.
      int extraText = (BuildInfo.store == Store.GOOGLE_PLAY) ? R.string.share_signature_google_play : R.string.share_signature;
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_SUBJECT, mDownload.getTitle());
      intent.putExtra(Intent.EXTRA_TEXT, mDownload.getFileName() + getContext().getString(extraText));
      getContext().startActivity(intent);
      MainActivity.requestRateMe();
    } catch (RemoteException e) {
      Log.e("DownloadView", e.getMessage(), e);
    }               
  }
  
  /**
   * Sends the file itself with its MIME type through a chooser; nothing happens when neither path
   * is set.
   */
  protected void shareFile(View widget) {
    Intent intent;
    try {
      intent = new Intent(Intent.ACTION_SEND);
      int extraText = (BuildInfo.store == Store.GOOGLE_PLAY) ? R.string.share_signature_google_play : R.string.share_signature;
      intent.setType(mDownload.getMimeType());
      intent.putExtra(Intent.EXTRA_SUBJECT, mDownload.getTitle());
      intent.putExtra(Intent.EXTRA_TEXT, getContext().getString(extraText));
      Uri uri = getDownloadUri();
      if (uri != null) {
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        FileUtils.startChooser(R.string.send_as, getContext(), intent);
        MainActivity.requestRateMe();
      }
    } catch (RemoteException e) {
      Log.e("DownloadView", e.getMessage(), e);
    }               
  }

  /**
   * Opens the saved copy, or else the data file, through a chooser typed by the download's MIME
   * type.
   */
  protected void openFile(View widget) {
    try {
      Uri uri = getDownloadUri();
      if (uri != null) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mDownload.getMimeType());
  
        FileUtils.startChooser(R.string.open_as, getContext(), intent);   
        MainActivity.requestRateMe();
      }
    } catch (RemoteException e) {
      Log.e("DownloadView", e.getMessage(), e);
    }
  }
  
  /**
   * Works as a toggle: a set path is cleared by setting an empty string, and otherwise a
   * FilenameChooserDialog that starts at the download's destination picks a new one.
   */
  protected void chooseDestination(View widget) {
    try {
      if (mDownload.getSavedPath() != null) {
        mDownload.setSavedPath("");
      } else {
        final FilenameChooserDialog picker = new FilenameChooserDialog(getContext(), mDownload.getDestination());
        picker.setOnSaveListener(new DialogInterface.OnClickListener(){
          @Override  
          public void onClick(DialogInterface dialog, int which) {
            picker.dismiss();
            try {
              // Only the remote download is updated; the row shows the new path on its next
              // refresh.
              mDownload.setSavedPath(picker.getFile().getPath());
            } catch (RemoteException e) {
              Log.e("DownloadView", e.getMessage(), e);
            }
          }
        });
        picker.show();
      }
    } catch (RemoteException e) {
      Log.e("DownloadView", e.getMessage(), e);
    }
  }      

  /**
   * Calls start and then cancel on the remote download, then closes any dialog given through
   * setDialog even if those calls failed.
   */
  protected void deleteDownload(View widget) {
    try {
      mDownload.start();
      mDownload.cancel();
    } catch (RemoteException e) {
      Log.e("DownloadView", e.getMessage(), e);
    }
    dismissDialog();
  }
  
  /**
   * Re-requests the media URL with cache disabled; the wait dialog cannot be cancelled and closes
   * once the request has started or failed.
   */
  protected void retryDownload(View widget) {
    // fire and forget
    String url;
    try {
      url = mDownload.getUrl();
    } catch (RemoteException e) {
      Log.e("DownloadView", e.getMessage(), e);
      // Without a URL there is nothing to retry, so no wait dialog is shown.
      return;
    }

    final ProgressDialog progress = new ProgressDialog(getContext());
    progress.setMessage(getContext().getString(R.string.pleasewait));
    progress.setCancelable(false);
    progress.show();
    
    // The request sends no-cache headers, the cookie manager's cookies for the URL, the WebView
    // proxy and the preferred user agent.
    DownloadRequest request = 
        new DownloadRequest(url, new DownloadListener(){
          @Override
          public void onStarted(StatusLine status) {
            done();
          }

          @Override
          public void onFailure(Exception error) {
            done();
          }

          // Both outcomes call this, so the wait dialog and the row's dialog close whether the
          // request starts or fails.
          private void done() {
            if (progress.isShowing()) {
              progress.cancel();
            }
            dismissDialog();
          }
        })
        .addHeader("Pragma", "no-cache")
        .addHeader("Cache-Control", "no-cache")
        .setCookies(CookieManager.getInstance().getCookie(url))
        .setProxy(WebView.getProxy())
        .setUserAgent(DownloadPrefs.getUserAgent()); 
      // The extra headers are best effort; on a remote failure the request is still sent without
      // them.
      try {
        request.addHeaders(buildHeaders(mDownload));
      } catch (RemoteException e) {
        Log.e("DownloadView", e.getMessage(), e);
      }

    // No result is kept here; the outcome reaches only the listener above.
    request.execute();

  }

  /**
   * Adds X-Url, X-Title and X-Filename only when each value is non-empty, URL-encoded with the
   * platform default charset; for example, a title "My clip" gives X-Title: My+clip.
   */
  private static ArrayList<BasicHeader> buildHeaders(IDownload item) throws RemoteException {
    
    final ArrayList<BasicHeader> headers = new ArrayList<BasicHeader>();
    
    if (!TextUtils.isEmpty(item.getPageUrl())) {
      headers.add(new BasicHeader("X-Url", URLEncoder.encode(item.getPageUrl())));
    }
    
    if (!TextUtils.isEmpty(item.getTitle())) {
      headers.add(new BasicHeader("X-Title", URLEncoder.encode(item.getTitle())));
    }
    if (!TextUtils.isEmpty(item.getSavedPath())) {
      headers.add(new BasicHeader("X-Filename", URLEncoder.encode(item.getSavedPath())));
    }
    
    return headers;
  }
}
