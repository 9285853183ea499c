/*
 * Shows one Download as a list row or dialog body, built from the layout passed in, and runs the
 * row's actions: share, send, open, save, delete and try again. bindDownload caches per-download
 * values and then calls refresh. refresh reads the remote state and passes it to updateStatus,
 * which redraws status text, colours and buttons only when the state or saved path differs from
 * lastStatus and lastPath. While the state is 0, progress, speed and ETA are redrawn on every
 * refresh. Button handlers act on the bound Download through remote calls, log each
 * RemoteException, and close the optional DialogFragment through dismissDialog.
 */
package com.welnevel.videodownloader.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.RemoteException;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.BindColor;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mopub.mobileads.MoPubView;
import com.welnevel.videodownloader.App;
import com.welnevel.videodownloader.ClipboardHelper;
import com.welnevel.videodownloader.Download;
import com.welnevel.videodownloader.preferences.AppPreferences;
import com.welnevel.videodownloader.ui.AdConfig;
import com.welnevel.videodownloader.ui.DownloadDetailsFragment;
import com.welnevel.videodownloader.ui.MainActivity;
import com.welnevel.videodownloader.ui.ProgressViewPieView;
import com.welnevel.videodownloader.util.DisplayUtils;
import com.welnevel.videodownloader.util.DownloadCopyListener;
import com.welnevel.videodownloader.util.HttpDownloadTask;
import com.welnevel.videodownloader.util.MimeIcons;
import com.welnevel.videodownloader.util.PackageUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;
import org.ocpsoft.prettytime.PrettyTime;

import videodownloader.R;

public class DownloadView extends LinearLayout implements
		View.OnClickListener {

	@Bind(R.id.download_icon)
	ImageView mIcon;
	@Nullable @Bind(R.id.download_adstub) ViewStub mAdStub;
	@Bind(R.id.download_status)
	TextView mStatus;
	@Nullable @Bind(R.id.download_title)
	TextView mTitle;
	@Nullable @Bind(R.id.download_date)
	TextView mDate;
	@Nullable @Bind(R.id.download_mimetype)
	TextView mMime;
	@Nullable @Bind(R.id.download_destination)
	TextView mDestination;
	@Nullable @Bind(R.id.download_progress)
	ProgressViewPieView mProgressPie;
	@Nullable @Bind(R.id.download_speed)
	TextView mSpeed;
	@Nullable @Bind(R.id.download_eta)
	TextView mETA;

	@Nullable @Bind(R.id.button_tryagain) Button mTryAgain;
	@Nullable @Bind(R.id.button_view) Button mViewButton;
	@Nullable @Bind(R.id.button_save) Button mSaveButton;
	@Nullable @Bind(R.id.button_share)
	ImageButton mShareButton;
	@Nullable @Bind(R.id.button_delete) Button mDeleteButton;
	@Nullable @Bind(R.id.button_send) Button mSendButton;
	@Nullable @Bind(R.id.download_save) Button mDownloadSaveButton;

	@Nullable @Bind(R.id.title_container) ViewGroup mTitleContainer;

	@BindColor(R.color.download_item_status_error) protected int mColorError;
	@BindColor(R.color.download_item_status_ok) protected int mColorComplete;

	/**
	 * Reused on every progress refresh; it holds the remaining time as milliseconds since the
	 * epoch rather than a calendar date.
	 */
	private Date etaDate = new Date();
	private PrettyTime prettyTime;

	/**
	 * lastStatus and lastPath hold what the previous updateStatus call drew, so text, colours and
	 * buttons are rewritten only when one of them changes.
	 */
	private int lastStatus;
	private String lastPath;
	/**
	 * Held weakly so this view does not keep a closed dialog fragment alive; null when the view is
	 * not shown inside a dialog.
	 */
	private WeakReference dialogRef;
	private Download download;
	/**
	 * Text colour of the status view as inflated, used to undo the error and complete colours when
	 * another download is bound.
	 */
	private int defaultStatusColor;
	/**
	 * Cached from dl.getTotalBytes() when a new download is bound; a negative value selects the
	 * fallback text branch in updateProgress.
	 */
	private long totalSize;
	/**
	 * Looked up lazily in showDetails from the hosting activity.
	 */
	private FragmentManager fragmentManager;
	/**
	 * Set only when initView inflates the ad stub, so every ad call is guarded by a null check.
	 */
	private MoPubView adView;

	public DownloadView(Context context) {
		// Without a layout argument the active-download row layout is used.
		this(context,
		     R.layout.item_download_active);
	}

	public DownloadView(
			Context context, @LayoutRes int resource) {
		this(context, resource, null);
	}

	public DownloadView(
			Context context,
			@LayoutRes int resource,
			DialogFragment dialog) {
		super(context);
		// The views are inflated and bound before the dialog reference is stored, so initView
		// never sees dialogRef.
		initView(resource);
		if (dialog != null) {
			dialogRef = new WeakReference(dialog);
		}
	}

	protected void initView(@LayoutRes int layoutResID) {
		LayoutInflater li =
				(LayoutInflater) getContext()
						.getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout as children of this LinearLayout, so
		// ButterKnife finds the ids inside it.
		View v = li.inflate(layoutResID, this);
		ButterKnife.bind(this, v);
		// With the epoch as reference, PrettyTime describes a Date holding a duration in
		// milliseconds as that length of time, which updateProgress relies on for the ETA.
		prettyTime = new PrettyTime(new Date(0));
		defaultStatusColor =
				mStatus.getTextColors()
				       .getDefaultColor();
		mColorComplete =
				getContext()
						.getResources()
						.getColor(
								R.color.download_item_status_ok);
		mColorError =
				getContext()
						.getResources()
						.getColor(
								R.color
										.download_item_status_error);

		// The ad view is inflated only when AdConfig.isAdFree() returns true and the layout has an
		// ad stub; auto refresh is then turned on.
		if (AdConfig.isAdFree() && mAdStub != null) {
			adView = (MoPubView) mAdStub.inflate();
			adView.setAutorefreshEnabled(true);
		}
		if (mShareButton != null) {
		}

		// The in-row save button does not save directly; it is forwarded to the parent list as an
		// item click.
		if (mDownloadSaveButton != null) {
			mDownloadSaveButton.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(
								View v) {
							clickListItem(v);
						}
					});
		}
	}

	private void clickListItem(View v) {
		v.setPressed(true);
		// The parent must be a ListView; any other parent type makes this cast throw
		// ClassCastException.
		ListView listView =
				(ListView) this.getParent();
		if (listView != null) {
			// Position -1 and the clicked view's id are passed, so the list's item listener can
			// tell this click apart from a normal row click.
			listView.performItemClick(v, -1,
			                          v.getId());
		}
	}


	private void setTitle(String title) {
		if (mTitle != null) {
			mTitle.setText(title);
		}
	}

	private void setStatus(String status) {
		if (mStatus != null) {
			mStatus.setText(status);
		}
	}

	private void setMime(String mime) {
		if (mMime != null) {
			mMime.setText(mime);
		}
	}

	/**
	 * current is scaled onto the pie's max, e.g. max 100, 250 of 1000 bytes gives 25. Nothing
	 * happens when the size from getTotalBytes() is zero or negative.
	 */
	private void setProgress(long current)
			throws RemoteException {
		if (mProgressPie != null) {
			if (download.getTotalBytes()
					> 0) {

				int max = (int) (mProgressPie
						                 .getMax() *
						current /
						download.getTotalBytes());
				if (mProgressPie.getVisibility()
						!= View.VISIBLE) {
					mProgressPie.setVisibility(
							View.VISIBLE);
				}
				mProgressPie.setProgress(max);
			}
		}
	}

	/**
	 * Any nonzero argument sets the max to 100 whatever its value, and 0 hides the pie without
	 * freeing its space. For example, an unknown size of -1 from bindDownload still shows the pie,
	 * but setProgress then draws nothing.
	 */
	private void setProgressMax(int max) {
		if (mProgressPie != null) {
			if (max == 0) {
				mProgressPie.setVisibility(
						View.INVISIBLE);
			} else {
				mProgressPie.setVisibility(
						View.VISIBLE);
				mProgressPie.setMax(100);
			}
		}
	}

	private void setIcon(int resource) {
		if (mIcon != null) {
			mIcon.setImageResource(resource);
			// The lighting filter is applied only in layouts without a speed view; the state-1
			// branch of updateStatus clears it again.
			if (mSpeed == null) {
				mIcon.setColorFilter(new
						LightingColorFilter(
						0x5f5f5f,
						0x5f5f5f));
			}
		}
	}

	private void setDate(long date) {
		if (mDate != null) {
			// Formats with the device's default locale and time zone.
			mDate.setText(
					new Date(date)
							.toLocaleString());
		}
	}

	/**
	 * A null download is ignored. Binding the same object again skips the setup and only
	 * refreshes.
	 */
	public void bindDownload(Download dl) {

		if (dl == null) {
			return;
		}
		// Reference comparison: only a different Download object resets the cached size, title,
		// icon and status styling.
		if (download != dl) {
			this.download = dl;
			try {
				totalSize = dl.getTotalBytes();
				if (mTitleContainer != null) {
					DownloadCopyListener onLongClickListener =
							new DownloadCopyListener(
									"avdPaid_download",
									dl.getUrl(),
									getContext
											().getString(
													R.string
															.toast_copied_to_clipboard));
					mTitleContainer
							.setOnLongClickListener(
									onLongClickListener);
				}
				setTitle(dl.getUrl());
				setProgressMax(
						(int) totalSize);
				setDate(dl.getLastModified());

				String mimeType = dl.getMimeType();
				// MimeIcons receives the raw mime type, which may be null; only the displayed text
				// is replaced by "".
				setIcon(MimeIcons.iconForMimeType(mimeType));
				if (mimeType == null) {
					mimeType = "";
				}
				setMime(mimeType);

				// -1 forces the next updateStatus to redraw the state text unless the state itself
				// is -1.
				lastStatus = -1;
				// Starting from the download folder makes the first path comparison differ unless
				// the saved path is that exact folder.
				lastPath  =
						App.getDownloadDir()
						   .getAbsolutePath();
				// The ad is requested with the download's title as keywords, each time a new
				// download is bound.
				if (adView != null) {
					adView.setKeywords(
							download.getTitle());
					adView.loadAd();
				}
			} catch (RemoteException ex) {
				Log.e("DownloadView",
				      ex.getMessage(), ex);
			}

			// Clears the bold or error colour a previously bound download may have left on the
			// reused view.
			applyTextColor(mStatus, defaultStatusColor);
			if (mStatus != null) {
				mStatus.setTypeface(null, Typeface.NORMAL);
			}
		}
		refresh();
	}

	/**
	 * Needs a bound download: before the first bindDownload, download is null and this throws
	 * NullPointerException.
	 */
	public void refresh() {
		try {
			updateStatus(download.getState());
		} catch (RemoteException ex) {
			Log.e("DownloadView",
			      ex.getMessage(), ex);
		}
	}

	private void updateStatus(int status)
			throws RemoteException {
		StringBuilder sb = new StringBuilder();

		String filepath = download.getSavedPath();

		// check if the save path has changed, if so update
		// view.
		if (!TextUtils.equals(lastPath, filepath)) {
			// A saved path shows the destination row with that path; a null path hides the whole
			// row and restores the status colour.
			if (filepath != null) {
				if (mDestination
						!= null) {
					((View) mDestination
							.getParent())
							.setVisibility(
									View.VISIBLE);
				}
				applyText(mDestination,
				          filepath);
			} else {
				mStatus.setTextColor(
						defaultStatusColor);
				if (mDestination
						!= null) {
					((View) mDestination
							.getParent())
							.setVisibility(
									View.GONE);
				}
			}
		}

		if (lastStatus != status ||
				!TextUtils.equals(lastPath,
				                  filepath)) {
			if (mETA != null) {
				// The ETA view is visible only for state 0 and is hidden for every other state.
				applyVisibility(mETA, status != 0 ? View.GONE : View.VISIBLE);
			}
			switch (status) {
				case 4: {
					// Passing the total size as the current count fills the pie completely; for
					// example, 1000 of 1000 bytes on max 100 gives 100.
					setProgress(getDownload().getTotalBytes());
					sb.append(getContext()
							          .getString(
									          R.string.download_status_copying));
					break;
				}
				case 1: {

					// A saved path shows the saved label in bold and hides the save button;
					// otherwise the complete label is shown in the complete colour. Both branches
					// hide the pie and drop the icon filter.
					if (filepath != null) {
						sb.append(getContext()
								          .getString(
										          R.string.download_status_saved));
						mStatus.setTypeface(null,
						                    Typeface.BOLD);
						mIcon.setColorFilter(null);
						if (mProgressPie != null) {
							mProgressPie.setVisibility(
									View.GONE);
						}
						if (mSaveButton != null) {
							mSaveButton.setVisibility(
									View.GONE);
						}
						download.cancel();
					} else {

						sb.append(getContext()
								          .getString(
										          R.string.download_status_complete));
						applyTextColor(mStatus,
						               mColorComplete);
						mIcon.setColorFilter(null);
						if (mProgressPie != null) {
							mProgressPie.setVisibility(
									View.GONE);
						}
					}
					// The state label is followed by " - " and the downloaded byte count formatted
					// by DisplayUtils.
					sb.append(" - ").append(
							DisplayUtils
									.formatSize(download
											   .getDownloadedBytes()));
					break;
				}
				case 2: {
					// States 2 and 3 zero the progress and hide the pie before showing their label
					// in the error colour; state 2 appends the download's error message.
					setProgress(0);
					setProgressMax(0);
					applyTextColor(mStatus, mColorError);
					sb.append(getContext()
							          .getString(
									          R.string.download_status_error)).append(" : ");
					sb.append(
							download.getErrorMessage());
					break;
				}
				case 3: {
					setProgress(0);
					setProgressMax(0);
					applyTextColor(mStatus, mColorError);
					sb.append(getContext()
							          .getString(
									          R.string.download_status_deleted));
					break;
				}
			}
		}

		// Called before lastStatus and lastPath are updated below, so updateButtons compares
		// against the same previous values.
		updateButtons(status);

		// State 0 writes the status through updateProgress on every refresh and shows the in-row
		// save button only while no saved path exists.
		if (status == 0) {
			if (download.getSavedPath() == null) {
				if (mDownloadSaveButton != null) {
					if (mDownloadSaveButton.getVisibility() == View.GONE) {
						mDownloadSaveButton.setVisibility(View.VISIBLE);
					}
				}
			}

			if (download.getSavedPath() != null) {
				if (mDownloadSaveButton != null) {
					if (mDownloadSaveButton.getVisibility() == View.VISIBLE) {
						mDownloadSaveButton.setVisibility(View.GONE);
					}
				}
			}
			updateProgress();
		} else if (sb.length() > 0) {
			setStatus(sb.toString());
		}

		lastStatus = status;
		lastPath = filepath;
	}

	/**
	 * Every button change here depends on the layout having a save button; without it no button is
	 * touched.
	 */
	private void updateButtons(int status) {
		if (mSaveButton != null) {
			String filepath = download.getSavedPath();

			// check if the save path has changed, if so update
			// view.
			if (lastPath != filepath) {
				// With a saved path the save button turns into a red cancel action, which
				// saveDownload handles by clearing the path.
				if (filepath != null) {
					applyTextResource(mSaveButton,
					                  android.R.string.cancel);
					applyTextColor(mSaveButton,
					               Color.RED);
				} else {
					applyTextResource(mSaveButton,
					                  R.string.save);
					applyTextColor(mSaveButton,
					               defaultStatusColor);
				}
			}

			if (lastStatus != status ||
					lastPath != filepath) {
				switch (status) {
					case 1: {
						// The save button is enabled only while no path is saved; disabled buttons
						// become invisible through applyEnabled.
						applyEnabled(mSaveButton,
						             filepath == null);
						applyEnabled(mDeleteButton,
						             true);
						applyEnabled(mSendButton,
						             true);
						applyEnabled(mViewButton,
						             true);
						applyVisibility(mTryAgain,
						                View.GONE);
						break;
					}
					case 2: {
						applyVisibility(mTryAgain,
						                View.VISIBLE);
						applyVisibility(mDeleteButton,
						                View.VISIBLE);
						applyVisibility(mSaveButton,
						                View.GONE);
						applyVisibility(mSendButton,
						                View.GONE);
						applyVisibility(mViewButton,
						                View.GONE);
						break;
					}
					// States 3, 4 and 5 leave only the delete button visible.
					case 3:
					case 4:
					case 5: {
						applyVisibility(mTryAgain,
						                View.GONE);
						applyVisibility(mDeleteButton,
						                View.VISIBLE);
						applyVisibility(mSaveButton,
						                View.GONE);
						applyVisibility(mSendButton,
						                View.GONE);
						applyVisibility(mViewButton,
						                View.GONE);
						break;
					}
					// State 0 allows save and delete but hides send and view.
					case 0: {
						applyEnabled(mSaveButton,
						             true);
						applyEnabled(mDeleteButton,
						             true);
						applyEnabled(mSendButton,
						             false);
						applyEnabled(mViewButton,
						             false);
						applyVisibility(mTryAgain,
						                View.GONE);
						break;
					}
				}
			}
		}
	}

	/**
	 * ETA is (total − current) × 1000 / speed, e.g. 10 MB left at 1 MB/s gives 10000 ms.
	 */
	private void updateProgress()
			throws RemoteException {
		// A total size from bindDownload of zero or more shows progress and ETA; a negative one
		// only writes the counters into the status text.
		long currentBytes = download.getDownloadedBytes();
		long bytesPerSecond = download.getSpeed();

		if (totalSize >= 0) {
			setProgress(currentBytes);
			long remainingMillis = 0;
			if (mETA != null) {
				// A speed of 0 skips the ETA, so the ETA view keeps whatever it showed before.
				if (bytesPerSecond !=
						0) {
					// For example, 5,000,000 bytes left at 500,000 bytes per second gives 10,000
					// ms.
					remainingMillis =
							1000 *
									(totalSize -
											currentBytes) /
									bytesPerSecond;
					etaDate.setTime(
							remainingMillis);
					applyText(mETA,
					          prettyTime
							          .format(
									          etaDate));
				}
			}
			// Layouts without a speed view put bytes done, total and speed on two lines of the
			// status text; otherwise the speed goes to its own view.
			if (mSpeed == null) {
				setStatus(String.format(
						"%s / %s\n%s/s",
						DisplayUtils
								.formatSize(
										currentBytes),
						DisplayUtils
								.formatSize(
										totalSize),
						DisplayUtils
								.formatSize(
										bytesPerSecond)));
			} else {
				setStatusAndSpeed(
						String.format(
								"%s / %s",
								DisplayUtils
										.formatSize(
												currentBytes),
								DisplayUtils
										.formatSize(
												totalSize)),
						String.format("%s/s",
						              DisplayUtils
								              .formatSize(
										              bytesPerSecond)));
			}
		} else {
			// Same two-line text as above, shown whether or not a speed view exists.
			setStatus(String.format(
					"%s / %s\n%s/s",
					DisplayUtils.formatSize(
							currentBytes),
					DisplayUtils.formatSize(
							totalSize),
					DisplayUtils.formatSize(
							bytesPerSecond)));
		}
	}

	private void setStatusAndSpeed(
			String status, String speed) {
		if (mStatus != null) {
			mStatus.setText(status);
		}
		if (mSpeed != null) {
			mSpeed.setText(speed);
		}
	}

	private void applyTextColor(
			TextView view, int color) {
		if (view != null) {
			view.setTextColor(color);
		}
	}

	private void applyText(TextView view, String text) {
		if (view != null) {
			view.setText(text);
		}
	}

	private void applyTextResource(
			TextView view, int res) {
		if (view != null) {
			view.setText(
					getContext()
							.getString(res));
		}
	}

	/**
	 * Disabled views become INVISIBLE, which keeps their space in the layout, rather than GONE.
	 */
	private void applyEnabled(
			View view, boolean enabled) {
		if (view != null) {
			view.setEnabled(enabled);
			view.setVisibility(
					enabled ?
							View.VISIBLE :
							View.INVISIBLE);
		}
	}

	private void applyVisibility(
			View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	private Download getDownload() {
		return this.download;
	}

	/**
	 * Shares the download as plain text, with the title as the subject and the URL as the body.
	 */
	@Nullable @OnClick(R.id.button_share)
	protected void onShare(View view) {
		try {
			Intent shareIntent =
					new Intent(Intent.ACTION_SEND);
			shareIntent.setType(
					"text/plain");
			shareIntent.putExtra(
					Intent.EXTRA_SUBJECT,
					download.getTitle());
			shareIntent.putExtra(
					Intent.EXTRA_TEXT,
					download.getUrl());
			getContext()
					.startActivity(shareIntent);
			MainActivity.scheduleRateMe();
		} catch (RemoteException ex) {
			Log.e(
					"DownloadView",
					ex.getMessage(),
					ex);
		}
	}

	@Nullable @OnClick(R.id.button_send)
	protected void onSend(View view) {
		try {
			Intent sendIntent =
					new Intent(Intent.ACTION_SEND);

			// The body text defaults to the app name and is replaced by the data string of the
			// intent from PackageUtils.a when that intent is not null.
			String text =
					getContext()
							.getString(
									R.string
											.app_name);
			Intent intent = PackageUtils
					.a(
							getContext()
									.getPackageName());
			if (intent != null) {
				text =
						intent.getDataString();
			}
			sendIntent.setType(
					download.getMimeType());
			sendIntent.putExtra(
					Intent.EXTRA_SUBJECT,
					download.getTitle());
			sendIntent.putExtra(
					Intent.EXTRA_TEXT,
					text);
			Uri downloadUri =
					getDownloadUri();
			// Without a file URI nothing is sent and the rate-me prompt is not scheduled.
			if (downloadUri != null) {
				sendIntent.putExtra(
						Intent.EXTRA_STREAM,
						downloadUri);
				DisplayUtils
						.startChooser(
								R.string
										.send_as,
								getContext(),
								sendIntent);
				MainActivity.scheduleRateMe();
			}
		} catch (RemoteException ex) {
			Log.e(
					"DownloadView",
					ex.getMessage(),
					ex);
		}
	}

	/**
	 * The destination path wins over getFilePath(); returns null when neither is set or the lookup
	 * fails.
	 */
	private Uri getDownloadUri() {
		Uri uri = null;
		try {
			if (download.getSavedPath() != null) {
				uri =
						Uri.fromFile(new File(
										download.getSavedPath()));
			} else if (download.getFilePath() !=
					null) {
				uri = Uri.fromFile(new File(
								download.getFilePath()));
			}
		} catch (RemoteException |
				NullPointerException ex) {
		}

		return uri;

	}

	@Nullable @OnClick(R.id.button_view)
	protected void onView(View view) {
		try {
			Uri downloadUri =
					getDownloadUri();
			if (downloadUri != null) {
				// The intent carries the file URI and the download's mime type so the chooser
				// lists apps that handle that type.
				Intent videoIntent =
						new Intent(
								Intent.ACTION_VIEW);
				videoIntent.setDataAndType(
						downloadUri,
						download.getMimeType());
				DisplayUtils
						.startChooser(
								R.string.open_as,
								getContext(),
								Intent.createChooser(
										videoIntent,
										null));
				MainActivity.scheduleRateMe();
			}
		} catch (RemoteException ex) {
			Log.e(
					"DownloadView",
					ex.getMessage(),
					ex);
		}
	}

	@Nullable @OnClick(R.id.button_save)
	protected void onSave(View view) {
		// Saves or clears the saved path, then closes the dialog if one is attached.
		saveDownload();
		dismissDialog();
	}

	/**
	 * start() then cancel(); the dialog is closed afterwards even when the remote call fails.
	 */
	@Nullable @OnClick(R.id.button_delete)
	protected void onDelete(View view) {
		try {
			download.start();
			download.cancel();
			dismissDialog();
		} catch (RemoteException ex) {
			Log.e(
					"DownloadView",
					ex.getMessage(),
					ex);
		}
		dismissDialog();
	}

	/**
	 * Dismisses only a fragment that is still referenced, visible and not already being removed;
	 * dismissAllowingStateLoss lets this run after the activity state is saved.
	 */
	private void dismissDialog() {
		if (dialogRef != null) {
			DialogFragment frag =
					(DialogFragment) dialogRef
							.get();
			if (frag != null) {
				try {
					if (frag.isVisible() &&
							!frag.isRemoving()) {
						frag.dismissAllowingStateLoss();
					}
				} catch (IllegalStateException ex) {
					// ignored
				}
			}
		}
	}

	@Nullable @OnClick(R.id.button_tryagain)
	protected void onTryAgain(View view) {
		// The URL is read before any dialog is shown, so a remote failure returns without leaving
		// a spinner open.
		final String url;
		try {
			url = download.getUrl();
		} catch (RemoteException ex) {
			Log.e("DownloadView",
			      ex.getMessage(), ex);
			return;
		}

		// Not cancelable: only the task's onFailure or onStarted callback closes it.
		final ProgressDialog progress =
				new ProgressDialog(
						getContext());
		progress.setMessage(getContext()
				                    .getString(
						                    R.string.pleasewait));
		progress.setCancelable(false);
		progress.show();

		HttpDownloadTask t =
				new HttpDownloadTask(url,
				                     new HttpDownloadTask
						                     .DownloadCallback() {
					// On failure the wait dialog is closed and the error message is shown in an
					// alert; the download is not touched.
					public void onFailure(
							Exception error) {
						progress.dismiss();
						new
								AlertDialog
								.Builder(
								getContext())
								.setMessage(
										error
												.getMessage())
								.setTitle(
										R.string
												.dialog_title_error)
								.setPositiveButton(
										android.R.string.ok,
										null)
								.create().show
								();
					}

					// Success callback: cancel() is called on the download before the wait and parent
					// dialogs are closed.
					public void onStarted(
							StatusLine status) {
						Toast
								.makeText(
										getContext
												(),
										R.string
												.toast_download_started,
										Toast.LENGTH_LONG)
								.show();
						try {
							download.cancel();
						} catch (RemoteException ex) {
							Log.e("DownloadView", ex.getMessage(), ex);
						}
						progress.dismiss();
						dismissDialog();
					}
				})
						.addHeader("Pragma",
						   "no-cache")
						.addHeader("Cache-Control",
						   "no-cache")
						.setCookies(CookieManager
								   .getInstance()
								   .getCookie(
										   url))
						.setProxy(WebView.getProxy())
						.setUserAgent(AppPreferences
								   .getUserAgent());

		try {
			// If building the extra headers fails, the request still runs without them.
			t.addHeaders(buildHeaders(download));
		} catch (RemoteException ex) {
			Log.e("DownloadView",
			      ex.getMessage(), ex);
		} 
		t.execute();
	}

	/**
	 * Works as a toggle: an existing saved path is cleared to "", otherwise a new one is chosen in
	 * saveToFolder.
	 */
	private void saveDownload() {
		try {
			if (download.getSavedPath() != null) {
				download.setSavedPath("");
			} else {
				saveToFolder();
			}
		} catch (RemoteException ex) {
			Log.e("DownloadView",
			      ex.getMessage(), ex);
		}
	}

	/**
	 * The file name comes from uniqueFileName with the folder and getDestination(), and the title
	 * or, when it is null, the URL goes to the clipboard.
	 */
	public void saveToFolder() {
		try {
			String filename =
					DisplayUtils
							.uniqueFileName(
									new File(
											AppPreferences
													.getDownloadDirectory()),
									download.getDestination());
			File output =
					new File(AppPreferences
							         .getDownloadDirectory(),
					         filename);
			download.setSavedPath(
					output.getAbsolutePath());
			String title =
					download.n();
			ClipboardHelper.a(
					title == null ?
							download.getUrl() :
							title);
		} catch (RemoteException ex) {
			Log.e("DownloadView",
			      ex.getMessage(), ex);
		}
	}

	/**
	 * Each header is added only when its value is non-empty and is URL-encoded, so a title such as
	 * "my clip" is sent as "my+clip".
	 */
	private static ArrayList buildHeaders(
			Download download) throws RemoteException {
		ArrayList headers = new ArrayList();
		if (!TextUtils.isEmpty(
				download.n())) {
			headers.add(
					new BasicHeader(
							"X-Url",
							URLEncoder.encode(
									download.n())));
		}
		if (!TextUtils.isEmpty(
				download.getTitle())) {
			headers.add(
					new BasicHeader(
							"X-Title",
							URLEncoder.encode(
									download.getTitle())));
		}
		if (!TextUtils.isEmpty(
				download.getSavedPath())) {
			headers.add(
					new BasicHeader(
							"X-Filename",
							URLEncoder.encode(
									download.getSavedPath())));
		}
		return headers;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.button_tryagain: {
				onTryAgain(view);
				break;
			}

			case R.id.button_save: {
				onSave(view);
				break;
			}

			case R.id.button_view: {
				onView(view);
				break;
			}

			case R.id.button_share: {
				onShare(view);
				break;
			}

			case R.id.button_delete: {
				onDelete(view);
				break;
			}

			case R.id.button_send: {
				onSend(view);
				break;
			}
		}

	}

	public void showDetails() {
		// Stores the download in App before the details fragment is created.
		App.setCurrentDownload(download);
		DownloadDetailsFragment f =
				DownloadDetailsFragment
						.a();
		if (fragmentManager == null) {
			// The context must be an AppCompatActivity; any other context makes this cast throw
			// ClassCastException.
			fragmentManager =
					((AppCompatActivity) getContext())
							.getSupportFragmentManager();
		}
		FragmentTransaction ft = fragmentManager.beginTransaction();
		Fragment prev =
				fragmentManager
						.findFragmentByTag(
								"dialog");
		// Any earlier fragment with the "dialog" tag is removed in the same transaction, so only
		// one details dialog is shown at a time.
		if (prev != null) {
			ft.remove(prev);
		}

		// Adding to the back stack means Back undoes the transaction and closes the dialog.
		ft.addToBackStack(null);

		try {
			f.show(ft, "dialog");
		} catch (IllegalStateException
				unimportant) {
			// Showing fails with IllegalStateException when the transaction cannot be committed,
			// such as after the activity state is saved; a short toast is shown instead.
			Toast
					.makeText(
							getContext(),
							R.string.toast_error,
							Toast.LENGTH_SHORT)
					.show();
		}
	}

}
