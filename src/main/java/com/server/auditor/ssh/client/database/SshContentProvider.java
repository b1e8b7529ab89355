/*
 * Maps content URIs onto DbHelper tables. Each operation checks the URI through getTable, runs the
 * matching SQLiteDatabase call with the caller's selection, and after a write notifies observers
 * of the same URI, so cursors returned by query are told to refresh. The adapters in
 * DbAdapterAbstract reach the database only through this class.
 */
package com.server.auditor.ssh.client.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the tables of DbHelper as content://com.server.auditor.ssh.client.provider/&lt;table&gt;.
 * Every call goes straight to the table the path names; changes are announced on that URI.
 */
public class SshContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.server.auditor.ssh.client.provider";

    private DbHelper mDbHelper;

    public static Uri getContentUri(String table) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(table).build();
    }

    @Override
    public boolean onCreate() {
        // The helper is built here, but the database file is opened lazily by the first
        // getReadableDatabase or getWritableDatabase call.
        mDbHelper = new DbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = mDbHelper.getReadableDatabase().query(getTable(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
        // Registering the query URI ties the cursor to later notifyChange calls made for the same
        // table.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Built from the last path segment; for example, hosts gives
        // vnd.android.cursor.dir/vnd.com.server.auditor.ssh.client.provider.hosts.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + uri.getLastPathSegment();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDbHelper.getWritableDatabase().insertOrThrow(getTable(uri), null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDbHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        // Observers are told only when rows actually changed.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDbHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * The quoted table named by the URI's only path segment; any other path is refused.
     */
    private static String getTable(Uri uri) {
        // A path such as /hosts/5 has two segments and is refused, so the item URIs returned by
        // insert cannot be passed back to this provider.
        String table = uri.getPathSegments().size() == 1 ? uri.getLastPathSegment() : null;
        if (table == null || !DbHelper.TABLES.contains(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return DbHelper.quote(table);
    }
}
