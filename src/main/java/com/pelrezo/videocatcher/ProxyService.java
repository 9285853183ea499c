package com.pelrezo.videocatcher;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelrezo.videocatcher.proxy.ProxyEngine;
import com.pelrezo.videocatcher.proxy.ProxyHost;
import com.pelrezo.videocatcher.providers.downloads.DownloadsQuery;
import com.pelrezo.videocatcher.util.FileUtils;
import com.pelrezo.videocatcher.util.ErrorReporter;
import com.pelrezo.videocatcher.util.DialogBuilder;
import com.pelrezo.videocatcher.ui.DialogActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

/**
 * Runs the proxy engine, tracks the downloads it reports, shows their totals in an ongoing
 * notification and records finished ones.
 */
public class ProxyService extends Service implements Handler.Callback, ProxyHost {
	public static final String READY_ACTION = ProxyService.class.getName()+".ready";
	private static final int MSG_DOWNLOAD_UPDATE = 42;
	private DownloadServiceStub serviceStub = new DownloadServiceStub() {		
		@Override
		public void quit() {
			// Only marks the service; it stops at the next unbind or shutdown(false) that finds
			// the mark set.
			stopWhenIdle = true;
		}

		@Override
		public void download(Uri uri, Uri contentLocation, String mimeType) {
			engine.enqueue(uri, contentLocation, mimeType);
		}

		@Override
		public void registerListener(DownloadListenerStub callback)
				throws RemoteException {
			// Held while replaying so addDownload cannot notify the new listener at the same time.
			synchronized (ProxyService.this) {
				ProxyService.this.listener = callback;
				// A client that binds after a licence failure is told at once and not kept.
				if (licenseFailed) {
					ProxyService.this.listener.onLicenseFailed();
					ProxyService.this.listener = null;
				} else {
					synchronized (activeDownloads) {
						for (Object obj : activeDownloads.toArray()) {
							ProxyService.this.listener.onDownloadAdded((IDownload)obj);
						}
					}
				}
			}
		}

		@Override
		public void unregisterListener(DownloadListenerStub callback) {
			synchronized (ProxyService.this) {
				listener = null;
			}
		}
	};	

	static class DownloadEventHandler implements DownloadStateListener {
		private WeakReference<ProxyService> serviceRef;
		
		DownloadEventHandler(ProxyService service) {
			// A weak reference keeps the download's listener list from holding the service alive.
			serviceRef = new WeakReference<ProxyService>(service);
		}
		
		@Override
		@WorkerThread
		public void onDownloadEvent(IDownload download, int event) throws RemoteException {
			ProxyService service = serviceRef.get();
			if (service == null) {
				// Once the service is gone, the handler unregisters itself on the next event.
				download.removeListener(this);
			} else {
				switch (event) {
					case 1:
						// A completed download is recorded only when its data has a file path.
						if (download.getFilePath() != null) {
							service.registerCompletedDownload(download);
						}
						break;
						
					case 5:
						download.removeListener(this);
						synchronized (service.activeDownloads) {
							// Removed from the active list, then the notification is refreshed at
							// once.
							service.activeDownloads.remove(download);
							service.sendUpdate();
						}
						break;
				}
				// Any state other than running takes the download out of the queue; only the first
				// such event schedules an update.
				if (event != 0) {
					synchronized (service.activeDownloads) {
						if (service.queuedDownloads.remove(download)) {
							service.scheduleUpdate(true);
						}
					}
				}
			}
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}
	
	private final long startTime = System.currentTimeMillis();
    protected NotificationManager nm;
    /**
     * Downloads reported by the engine and not yet removed; also the lock for queuedDownloads.
     */
    private final ArrayList<IDownload> activeDownloads = new ArrayList<IDownload>();
    /**
     * The active downloads still running, the ones the notification totals cover.
     */
    private ArrayList<IDownload> queuedDownloads = new ArrayList<IDownload>();
	private volatile boolean foreground;
	private DownloadsQuery downloads;
	private ProxyEngine engine;
	/**
	 * When set to true, the service will shutdown as soon as there are no more active downloads
	 */
	private volatile boolean stopWhenIdle;
	/**
	 * Set by bind and rebind and cleared by unbind; while it is set, the shutdown action is not
	 * offered and CLOSE is ignored.
	 */
	private volatile boolean bound;

	protected volatile boolean ready;
	/**
	 * Once set, it is never cleared while the service lives.
	 */
	private volatile boolean licenseFailed;
    /**
     * The one client to notify, guarded by the service's monitor.
     */
    private DownloadListenerStub listener;
    private DownloadEventHandler eventHandler = new DownloadEventHandler(this);
    /**
     * Created when the service object is built, on the main thread, so handleMessage runs there.
     */
    private Handler h = new Handler(this);
	private BroadcastReceiver readyReceiver = new BroadcastReceiver() {			
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (ProxyService.this) {
				ready = true;
			}
		}
	};
	private LicenseReceiver licenseReceiver = new LicenseReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String errMsg = intent.getStringExtra(Intent.EXTRA_TEXT);
			Intent app = new Intent(ProxyService.this, DialogActivity.class);
			// Without a message the dialog shows only the generic text, with no trailing colon.
			String detailPrefix = (errMsg == null) ? "" : ": "+errMsg; 
			app.putExtra(Intent.EXTRA_TITLE, getString(R.string.license_check_failed_title));
			app.putExtra(Intent.EXTRA_TEXT, getString(R.string.license_check_failed)+detailPrefix);
			app.putExtra("extra_icon", R.drawable.lock);
			app.putExtra("extra_positive_text", getString(android.R.string.cancel));
			app.putExtra("extra_negative_text", getString(R.string.tryAgain));
			// "Try again" relaunches the app.
			app.putExtra("extra_negative_intent", DialogBuilder.launchIntent(ProxyService.this));
			app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(app);
			synchronized (ProxyService.this) {
				// Set under the same lock as registerListener so a client binding later also
				// learns of the failure.
				licenseFailed = true;
				if (listener != null) {
					try {
						listener.onLicenseFailed();						
					} catch (RemoteException e) {
						// A client that cannot be reached is dropped, so it is not called again.
						listener = null;
						Log.w("ProxyService", "dead listener", e);
					}
				}
			}
		}
	};
	private boolean foreground() {
		return foreground;
	}
	
	@UiThread
	protected void startForegroundNotification(Notification n) {
		// The first call makes the service foreground; later calls replace the notification under
		// the same id, 99.
		if (!foreground()) {
			startForeground(99, n);
		} else {
			nm.notify(99, n);
		}
		foreground = true;
	}
	
	@UiThread
	protected void stopForegroundNotification() {		
        if (foreground) {
        	// true also removes the notification.
        	stopForeground(true);
        }
		foreground = false;
	}
	
	@Override
	public void onCreate() {		
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);				
        licenseReceiver.register(this);
		downloads = new DownloadsQuery(getContentResolver(), getPackageName());
		LocalBroadcastManager.getInstance(this).registerReceiver(readyReceiver, new IntentFilter(READY_ACTION));		
		try {
			Loader l = new Loader(this);
			@SuppressWarnings("unchecked")
			Class<? extends ProxyEngine> c = (Class<? extends ProxyEngine>) l.loadClass(getClass().getPackage().getName()+".lib.Proxy");
			engine = c.getDeclaredConstructor(ProxyHost.class).newInstance(this);
			engine.start();
		} catch (Exception e) {
			// Any failure to load or start the engine is shown as a licence failure without
			// detail.
			licenseReceiver.onReceive(this, new Intent());
			// true stops the service whatever stopWhenIdle holds.
			shutdown(true);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// shutdown if user clicks the shutdown button from the notification
		if (intent != null && "CLOSE".equals(intent.getAction())) {
			// While a client is bound, the notification's CLOSE is ignored.
			if (!bound) {
				clearCache(true);
			}
		}
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		licenseReceiver.unregister(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(readyReceiver);
		if (engine != null) {
			engine.stop();	
			engine.release();
		}
		// Cancels a pending update so handleMessage does not rebuild the notification afterwards.
		scheduleUpdate(false);
		stopForeground(true);
		synchronized (activeDownloads) {
			for (IDownload download : activeDownloads) {
				try {
					// The handler is removed before close so it gets no event from a closing
					// download.
					download.removeListener(eventHandler);
					download.close();
				} catch (RemoteException e) {
					Log.e("ProxyService", e.getMessage(), e);
				}
			}
			activeDownloads.clear();
		}
	}
	@Override
	public void onRebind(Intent intent) {
		// A client is back, so an earlier request to stop when idle is cancelled.
		stopWhenIdle = false;
		bound = true;
		sendUpdate();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		bound = false;		
		synchronized (activeDownloads) {
			if (activeDownloads.size() == 0) {
				// With nothing active, the last unbind ends the service.
				stopWhenIdle = true;
			}
		}
		if (stopWhenIdle) {
			// Deletes the temp files, and shutdown(false) then stops because stopWhenIdle is set.
			clearCache(false);
		} else {
			sendUpdate();
		}
		// true makes the system call onRebind instead of onBind on the next bind.
		return true;		
	}
	@Override
	public IBinder onBind(Intent intent) {
		bound = true;
		return serviceStub;
	}
	
	@UiThread
	protected void shutdown(boolean clearCache) {
		// With false and no stop requested, the service keeps running.
		if (clearCache || stopWhenIdle) {
			scheduleUpdate(false); // clear any pending delayed messages
			stopForegroundNotification();
			stopSelf();
	    }
	}

	/**
	 * Delete all temp files, then shut down if requested
	 */
	protected void clearCache(final boolean shutdown) {
		new AsyncTask<Void, Void, Void> () {			
			@Override
			protected Void doInBackground(Void... params) {
		        // listFiles gives null when the folder cannot be read; only its direct files are
		        // deleted.
		        File[] files = App.getTempDir().listFiles();
				if (files != null) {
			        for (File f : files) {
			        	f.delete();
			        }
		        }
		        return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread after the deletion finishes.
				shutdown(shutdown);
			}			
		}.execute();	
	}

	@SuppressLint("NewApi")
	protected void registerCompletedDownload(IDownload download) {
		try {
			if (!TextUtils.isEmpty(download.getMimeType())) { 
				String title = download.getTitle();
				// Title falls back to the page title, then the URL's host, then the MIME type.
				if (TextUtils.isEmpty(title)) {
					String rawUrl = download.getUrl();
					if (rawUrl != null) {
						title = Uri.parse(rawUrl).getAuthority();
					} else {
						title = download.getMimeType();
					}
				}
				// The saved copy takes precedence over the proxy's data file.
				String path = download.getSavedPath() != null ? download.getSavedPath() : download.getFilePath();
				File f = new File(path);
				String description = title;
				if (TextUtils.isEmpty(description)) {
					// Reached when the URL has no host, e.g. a file path.
					description = f.getName();
				}
				// Recorded in the app's own downloads list first, whatever the size.
				downloads.insert(f.getName(), description, true, download.getMimeType(),
						path, download.getTotalBytes(), true);
						
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					long totalBytes = download.getTotalBytes();
					// The system list needs a known positive size, so sizes of -1 or 0 skip it.
					if (totalBytes > 0 && download.getFilePath() != null) {
						DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
						dm.addCompletedDownload(f.getName(), description, true, download.getMimeType(), 
								path, totalBytes, false);
					}
				} 
			}
		} catch (RemoteException e) {
			Log.e("ProxyService", e.getMessage(), e);
		} catch (Exception e) {
			try {
				// Reported first so the exception below arrives with the download's details.
				ErrorReporter.getInstance().report("title="+download.getTitle()+", destination="+download.getFilePath()+", url="+download.getUrl());
			} catch (RemoteException re) {
				// details unavailable, only the exception is reported
			}
			ErrorReporter.getInstance().report(e);
		}
	}

	@Override
	public boolean handleMessage(Message m) {
		/* totals over the downloads that are still in progress */
		long totalBytes = 0;
		long totalDownloaded = 0;
		long speed = 0;
		final int queued;
		long active;
		// One lock for both lists so the counts and totals come from the same moment.
		synchronized (activeDownloads) {
			queued = queuedDownloads.size();			
			active = activeDownloads.size();
			for (IDownload download : queuedDownloads) {
		    	try {
					long downloaded = download.getDownloadedBytes();
					// Only positive counts are added, so negative values never lower the sum.
					if (downloaded > 0) {
						totalDownloaded += downloaded;
					}
					speed += download.getSpeed();
					totalBytes += download.getTotalBytes();
				} catch (RemoteException e) {
					Log.e("ProxyService", e.getMessage(), e);
				}
			}	
		}        
		if (queued <= 0 && active <= 0) {
			// With nothing queued or active, the service leaves foreground and the notification is
			// removed.
			stopForegroundNotification();
		} else {
			Notification n = buildNotification(queued, totalBytes, totalDownloaded, speed);
			startForegroundNotification(n);
	        // schedule the next update
			if (queued > 0) {
				// Updates repeat only while downloads are running; idle active ones get one.
				scheduleUpdate(true);
			}
		}
		
		return true;
	}	
	
	private Notification buildNotification(final int queued, 
			final long totalBytes, final long totalDownloaded, final long speed) {
		Intent intent = DialogBuilder.launchIntent(this);
		
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setWhen(startTime).setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher_white);
        builder.setContentTitle(getString(R.string.app_name));
        if (!bound) {
			Intent shutdownBroadcast = new Intent(this, getClass());
			shutdownBroadcast.setAction("CLOSE");
			// A request code from 0 to 32767 so this PendingIntent usually differs from earlier
			// ones with the same intent.
			int rc = new Random().nextInt(1<<15);
			PendingIntent pi = PendingIntent.getService(this, rc, shutdownBroadcast, 0);
			builder.addAction(R.drawable.ic_action_shutdown, getString(R.string.button_shutdown), pi);
        }
        if (queued == 0) {
			final int n;
			synchronized (activeDownloads) {
				n = activeDownloads.size();
			}
			if (n == 0) {
				builder.setContentText(getString(R.string.notification_idle_text));
			} else {
				builder.setContentText(String.format("%d %s %s", n, 
						getResources().getQuantityString(R.plurals.download, n),  
						getResources().getString(R.string.idle)));	
				intent.setAction("show_downloads");
			}
        } else {
			String text = null;
			if (totalDownloaded > 0) {
				// Once data is flowing the total size is left out of the text.
				text = String.format("%d %s (%s/s)", queued, 
						getResources().getQuantityString(R.plurals.download, queued),  
						FileUtils.formatSize(speed));
			} else {
				text = String.format("%d %s (%s, %s/s)", queued, 
						getResources().getQuantityString(R.plurals.download, queued),  
						FileUtils.formatSize(totalBytes),
						FileUtils.formatSize(speed));
			}
			builder.setContentText(text);
        	builder.setContentInfo(formatPercent(this, totalBytes, totalDownloaded));
			// For example, 30 MB of 120 MB gives 3000/120 = 25; progress is indeterminate until
			// data arrives.
			builder.setProgress(100, totalBytes <= 0 ? 0 : (int)((totalDownloaded*100)/totalBytes), 
					totalDownloaded <= 0);
			intent.setAction("show_downloads");
       }      
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        return builder.build();
	}
	private static String formatPercent(final Context context, final long total, final long progress) {
		// Returns null when the size is unknown, so no percentage is shown; 1 of 4 bytes gives 25.
		return total <= 0 ? null : context.getString(R.string.download_percent, (int)((progress*100)/total));
	}	

	
	/**
	 * @param delayed true to schedule an update in 1.5 seconds unless one is already pending,
	 * so that updates arriving in the meantime are merged into a single one;
	 * false to cancel any pending update
	 */
	private void scheduleUpdate(boolean delayed) {
		if (delayed) {
			if (!h.hasMessages(MSG_DOWNLOAD_UPDATE)) {
				h.sendEmptyMessageDelayed(MSG_DOWNLOAD_UPDATE, 1500);
			}
		} else {
			h.removeMessages(MSG_DOWNLOAD_UPDATE);
		}
	}
	/**
	 * Sends the update event immediately
	 */
	private void sendUpdate() {
		h.removeMessages(MSG_DOWNLOAD_UPDATE);
		h.sendEmptyMessage(MSG_DOWNLOAD_UPDATE);
	}
	@Override
	public void addDownload(IDownload download) {
		// Scheduled first; if an update is already pending, no second one is added.
		scheduleUpdate(true);
		synchronized (activeDownloads) {
			activeDownloads.add(download);
			// A new download is both active and running until its first state other than running.
			queuedDownloads.add(download);
		}
		try {
			download.addListener(eventHandler);
		} catch (RemoteException e) {
			Log.e("ProxyService", e.getMessage(), e);
		}
		synchronized (this) {
			if (listener != null) {
				try {
					// Sent under the service's monitor, so it cannot cross registerListener's
					// replay.
					listener.onDownloadAdded(download);
				} catch (DeadObjectException e) {
					Log.w("ProxyService", "dead listener", e);
					// Only a dead client is dropped; other remote failures keep it registered.
					listener = null;
				} catch (RemoteException e) {
					Log.e("ProxyService", e.getMessage(), e);
				}
			}
		}		
	}
}
