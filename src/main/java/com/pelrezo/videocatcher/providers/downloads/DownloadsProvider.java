package com.pelrezo.videocatcher.providers.downloads;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.pelrezo.videocatcher.DownloadReceiver;
import com.pelrezo.videocatcher.R;

/**
 * One table of completed downloads. A row inserted with visibility set posts a notification whose
 * click goes to {@link DownloadReceiver}.
 */
public class DownloadsProvider extends ContentProvider {

    /**
     * Status stored on every row DownloadsQuery inserts; setOnlyCompleted filters on this value.
     */
    static final int STATUS_SUCCESS = 200;

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, description TEXT,"
                        + " scannable INTEGER, media_type TEXT, local_filename TEXT, total_size INTEGER, status INTEGER,"
                        + " visibility INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is ignored, so every call reaches the one downloads table, and so do delete and
        // update.
        return helper.getReadableDatabase().query("downloads", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert("downloads", null, values);
        // A missing or null visibility value posts nothing; only an explicit true posts a
        // notification.
        if (Boolean.TRUE.equals(values.getAsBoolean("visibility"))) {
            notifyComplete(id, values.getAsString("title"));
        }
        // The caller's uri with the row id appended; DownloadsQuery.insert parses the id back out
        // of it.
        return ContentUris.withAppendedId(uri, id);
    }

    private void notifyComplete(long id, String title) {
        Context context = getContext();
        // The row id is the receiver's extra, the PendingIntent request code and the notification
        // id, so each download gets its own notification and click intent instead of replacing
        // another's.
        Intent click = new Intent("com.pelrezo.videocatcher.intent.action.DOWNLOAD_NOTIFICATION_CLICKED")
                .setClass(context, DownloadReceiver.class).putExtra("extra_download_id", id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher_white).setContentTitle(title)
                .setContentText(context.getString(R.string.download_status_complete)).setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, (int) id, click, 0));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify("download", (int) id,
                builder.build());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete("downloads", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update("downloads", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
