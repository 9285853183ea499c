package com.pelrezo.videocatcher.providers.downloads.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.providers.downloads.DownloadsQuery;
import com.pelrezo.videocatcher.util.DialogBuilder;

import java.io.File;

/**
 * Lists the completed downloads; a tap opens the file.
 */
public class DownloadListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The projection is null, so all columns come back, including the _id column that
        // SimpleCursorAdapter needs.
        Cursor cursor = new DownloadsQuery(getContentResolver(), getPackageName())
                .query(new DownloadsQuery.QueryBuilder().setOnlyCompleted(true));
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[] {"title", "description"}, new int[] {android.R.id.text1, android.R.id.text2}, 0));
        setTitle(R.string.menu_downloads);
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The adapter's item is the shared cursor, already moved to this row.
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.fromFile(new File(cursor.getString(cursor.getColumnIndex("local_filename")))),
                cursor.getString(cursor.getColumnIndex("media_type")));
        DialogBuilder.tryStartActivity(this, open);
    }

    /**
     * changeCursor(null) closes the cursor opened in onCreate.
     */
    @Override
    protected void onDestroy() {
        ((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
        super.onDestroy();
    }
}
