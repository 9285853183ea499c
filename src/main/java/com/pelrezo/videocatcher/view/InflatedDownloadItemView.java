/*
 * Concrete row that looks up its widgets by id, wires each button to the matching action in
 * DownloadItemView and reads the status colors from resources. The constructor inflates the layout
 * and loads colors. The create factories then call onFinishInflate, which binds the views, sets up
 * ads and attaches listeners. mFinishedInflate keeps a second onFinishInflate call from binding
 * again.
 */
package com.pelrezo.videocatcher.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrezo.videocatcher.R;

public final class InflatedDownloadItemView extends DownloadItemView {

  private Context mContext;
  /**
   * Guards bindViews so that it runs once even when onFinishInflate is called twice.
   */
  private boolean mFinishedInflate = false;

  public InflatedDownloadItemView(Context context) {
    super(context);
    loadColors();
  }
  
  public InflatedDownloadItemView(Context context, int layoutResId) {
    super(context, layoutResId);
    loadColors();
  }
  
  /**
   * Runs after the super constructor has inflated the layout, and fills the ok and error colors
   * that updateState uses.
   */
  private void loadColors() {
    mContext = getContext();
    Resources res = mContext.getResources();
    mStatusColor = res.getColor(R.color.download_item_status_ok);
    mStatusErrorColor = res.getColor(R.color.download_item_status_error);
  }

  /**
   * An id missing from the layout leaves its field null, which most base setters skip; setupAds
   * runs last because it reads mStatus.
   */
  private void bindViews() {
    mDeleteButton = (Button) findViewById(R.id.button_delete);
    mIcon = (ImageView) findViewById(R.id.download_icon);
    mSaveButton = (Button) findViewById(R.id.button_save);
    mEta = (TextView) findViewById(R.id.download_eta);
    mStatus = (TextView) findViewById(R.id.download_status);
    mProgressBar = (ProgressBar) findViewById(R.id.download_progress);
    mTryAgainButton = (Button) findViewById(R.id.button_tryagain);
    mShareButton = findViewById(R.id.button_share);
    mDestination = (TextView) findViewById(R.id.download_destination);
    mSendButton = (Button) findViewById(R.id.button_send);
    mMimeType = (TextView) findViewById(R.id.download_mimetype);
    mViewButton = (Button) findViewById(R.id.button_view);
    mAdStub = (ViewStub) findViewById(R.id.download_adstub);
    mTitle = (TextView) findViewById(R.id.download_title);
    mDate = (TextView) findViewById(R.id.download_date);

    // Each listener is attached only if the layout contains that button.
    View view = findViewById(R.id.button_delete);
    if (view != null) {
      view.setOnClickListener(new OnClickListener() {
  
        @Override
        public void onClick(View v) {
          deleteDownload(v);
        }
      });
    }
    
    // This button has no field; only its click listener is set.
    view = findViewById(R.id.button_share_facebook);
    if (view != null) {
      view.setOnClickListener(new OnClickListener(){
        @Override
        public void onClick(View v) {
          shareToFacebook(v);
        }
      });
    }

    view = findViewById(R.id.button_view);
    if (view != null) {
      view.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          openFile(v);
        }
      });
    }
  
    view = findViewById(R.id.button_send);
    if (view != null) {
      view.setOnClickListener(new OnClickListener(){
      @Override
        public void onClick(View v) {
          shareFile(v);
        }
      });
    }
  
    view = findViewById(R.id.button_save);
    if (view != null) {
      view.setOnClickListener(new OnClickListener(){
        @Override
        public void onClick(View v) {
          chooseDestination(v);
        }
      });
      }
    
    view = findViewById(R.id.button_tryagain);
    if (view != null) {
      view.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          retryDownload(v);
        }  
      });
    }
  
    view = findViewById(R.id.button_share);
    if (view != null) {
      view.setOnClickListener(new OnClickListener(){
        @Override
        public void onClick(View v) {
          shareText(v);
        }
      });
    }
    
    setupAds();
  }
  
  @Override
  public void onFinishInflate() {
    if (!mFinishedInflate) {
      mFinishedInflate = true;
      bindViews();
    }
    super.onFinishInflate();
  }
  
  
  /**
   * View.inflate into this view does not call this view's own onFinishInflate, so create calls it
   * to bind the views.
   */
  public static DownloadItemView create(Context context) {
    InflatedDownloadItemView view = new InflatedDownloadItemView(context);
    view.onFinishInflate();
    return view;
  }
  
  public static DownloadItemView create(Context context, int layoutResId){
    InflatedDownloadItemView view = new InflatedDownloadItemView(context, layoutResId);
    view.onFinishInflate();
    return view;
  }
}
