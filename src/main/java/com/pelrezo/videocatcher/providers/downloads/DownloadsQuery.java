package com.pelrezo.videocatcher.providers.downloads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * The completed downloads, kept by {@link DownloadsProvider}.
 */
public class DownloadsQuery {

    private final ContentResolver resolver;
    private final Uri uri;

    public DownloadsQuery(ContentResolver resolver, String packageName) {
        this.resolver = resolver;
        // The authority is the package name plus ".downloads"; it has to match the authority the
        // provider is registered under, or the resolver finds no provider.
        this.uri = Uri.parse("content://" + packageName + ".downloads/downloads");
    }

    /**
     * @return the new row's id
     */
    public long insert(String title, String description, boolean scannable, String mimeType, String path,
            long length, boolean showNotification) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("description", description);
        values.put("scannable", scannable);
        values.put("media_type", mimeType);
        values.put("local_filename", path);
        values.put("total_size", length);
        values.put("status", DownloadsProvider.STATUS_SUCCESS);
        // The provider posts the completion notification only when this is true.
        values.put("visibility", showNotification);
        return ContentUris.parseId(resolver.insert(uri, values));
    }

    public Cursor query(QueryBuilder query) {
        // An empty selection is passed as null, so every row matches; rows come newest first.
        return resolver.query(uri, null, query.selection.length() == 0 ? null : query.selection.toString(),
                query.args.toArray(new String[query.args.size()]), "_id DESC");
    }

    public static class QueryBuilder {

        private final StringBuilder selection = new StringBuilder();
        private final ArrayList<String> args = new ArrayList<String>();

        /**
         * Conditions are joined with AND and each value is bound as a string. For example,
         * byId(7).setOnlyCompleted(true) gives "_id = ? AND status = ?" with args "7" and "200".
         */
        private QueryBuilder where(String column, Object value) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append(column).append(" = ?");
            args.add(String.valueOf(value));
            return this;
        }

        public QueryBuilder byId(long id) {
            return where("_id", id);
        }

        public QueryBuilder setOnlyCompleted(boolean onlyCompleted) {
            // False adds no condition, so rows of any status match.
            return onlyCompleted ? where("status", DownloadsProvider.STATUS_SUCCESS) : this;
        }
    }
}
