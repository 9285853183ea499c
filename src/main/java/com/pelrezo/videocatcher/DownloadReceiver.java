package com.pelrezo.videocatcher;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.pelrezo.videocatcher.providers.downloads.DownloadsQuery;
import com.pelrezo.videocatcher.ui.MainActivity;
import com.pelrezo.videocatcher.util.DialogBuilder;
import com.pelrezo.videocatcher.util.ErrorReporter;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver {
	@SuppressLint("NewApi")
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// A click on the download notification opens the app on its download list.
		if (intent.getAction().equals("com.pelrezo.videocatcher.intent.action.DOWNLOAD_NOTIFICATION_CLICKED")) {
			Intent i = DialogBuilder.launchIntent(context);
			// Starting an activity from a receiver's context needs a new task.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setAction("show_downloads");
			context.startActivity(i);
			MainActivity.requestRateMe();
		} else if (intent.getAction().equals("com.pelrezo.videocatcher.intent.action.DOWNLOAD_COMPLETE")) {
			// -1 is the default when the extra is missing, so the broadcast is ignored.
			final long id = intent.getLongExtra("extra_download_id", -1);
			if (id == -1) {
				return;
			}
			DownloadsQuery provider = new DownloadsQuery(context.getContentResolver(), context.getPackageName());
			Cursor cursor = null;
			try {
				// A null cursor or a cursor with no row for this id ends the handling.
				cursor = provider.query(new DownloadsQuery.QueryBuilder().byId(id));
				if (cursor == null) {
					return;
				}
				if (!cursor.moveToFirst()) {
					return;
				}
				int titleIndex = cursor.getColumnIndex("title");
				int descriptionIndex = cursor.getColumnIndex("description");
				int typeIndex = cursor.getColumnIndex("media_type");
				int destinationIndex = cursor.getColumnIndex("local_filename");
				int sizeIndex = cursor.getColumnIndex("total_size");
				String title = cursor.getString(titleIndex);
				String description = cursor.getString(descriptionIndex);
				String type = cursor.getString(typeIndex);
				String destination = cursor.getString(destinationIndex);
				long size = cursor.getLong(sizeIndex);
				// addCompletedDownload exists only from API 12, so older devices skip the system
				// list.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE); 
					// The system list gets the download only when every field is known and the
					// size is positive.
					if (destination != null && title != null && type != null &&  
							description != null && size > 0) {
						downloadManager.addCompletedDownload(title, description, true, 
								type, destination, size, false);						
					}
				}
				if (type != null) {
					if (type.equals("application/vnd.android.package-archive")) {
						// Only package archives whose title starts with "install" open the
						// installer.
						if (title != null && title.startsWith("install")) {
							Intent promptInstall = new Intent(Intent.ACTION_VIEW);
							promptInstall.setDataAndType(Uri.fromFile(new File(destination)), type);
							promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(promptInstall);
						}
					}
				}
			} catch (Throwable t) {
				ErrorReporter.getInstance().report(t);
			} finally {
				// Reached on every path, including the early returns, so the cursor is always
				// closed.
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
}
