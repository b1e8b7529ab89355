/*
 * Provides shared create, read, update and delete for one table. Subclasses name the table and
 * turn a cursor row into a model, while this class builds the URI, runs queries through the
 * ContentResolver and converts models with toContentValues. Every read goes through
 * createItemFromCursorWithExternalReferences and closes its cursor. Nothing here filters on
 * status, so rows marked deleted are returned unless the caller passes a selection that excludes
 * them.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.server.auditor.ssh.client.database.SshContentProvider;
import com.server.auditor.ssh.client.database.models.SyncableModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes one table through SshContentProvider. Local ids are the _id column, server ids
 * the id_on_server column.
 */
public abstract class DbAdapterAbstract<T extends SyncableModel> {

    protected ContentResolver mContentResolver;

    public DbAdapterAbstract(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    /**
     * Must name a table in DbHelper.TABLES, or every call fails in the provider with
     * IllegalArgumentException.
     */
    protected abstract String getTable();

    public abstract T createItemFromCursor(Cursor cursor);

    /**
     * Builds the item together with the rows it refers to, where the model has any.
     */
    public abstract T createItemFromCursorWithExternalReferences(Cursor cursor);

    public Uri getContentUri() {
        return SshContentProvider.getContentUri(getTable());
    }

    /**
     * Inserts the item as a new row and stores the new local id in it.
     */
    public long add(T item) {
        // toContentValues never includes _id, so the table assigns a fresh one.
        Uri uri = mContentResolver.insert(getContentUri(), item.toContentValues());
        // parseId reads the trailing number from the URI; for example, a URI ending in groups/12
        // gives 12.
        long id = ContentUris.parseId(uri);
        item.setIdInDatabase(id);
        return id;
    }

    public T getItemByLocalId(long id) {
        // Returns null when no row has that id.
        return getFirstItem("_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Null for a null id or when no row has that server id.
     */
    public T getItemByRemoteId(Long remoteId) {
        if (remoteId == null) {
            return null;
        }
        return getFirstItem("id_on_server=?", new String[]{String.valueOf(remoteId)});
    }

    public List<T> getItemList() {
        return getItemList(null, null);
    }

    public List<T> getItemList(String selection, String[] selectionArgs) {
        List<T> items = new ArrayList<>();
        // A null projection selects every column, which the model constructors need because they
        // look up each column with getColumnIndexOrThrow.
        Cursor cursor = mContentResolver.query(getContentUri(), null, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                items.add(createItemFromCursorWithExternalReferences(cursor));
            }
            cursor.close();
        }
        return items;
    }

    /**
     * Overwrites the row with that local id; returns the number of rows changed (0 or 1).
     */
    public int editByLocalId(long id, T item) {
        // The whole row is rewritten from the item, including its status, id_on_server and
        // updated_at.
        return mContentResolver.update(getContentUri(), item.toContentValues(), "_id=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Overwrites the row with that server id, or inserts the item when there is none.
     */
    public void editByRemoteId(Long remoteId, T item) {
        int count = 0;
        if (remoteId != null) {
            count = mContentResolver.update(getContentUri(), item.toContentValues(), "id_on_server=?",
                    new String[]{String.valueOf(remoteId)});
        }
        // Also reached when remoteId is null, so an item without a server id is always inserted.
        // For example, remote id 42 with no matching row adds a new row and sets the item's local
        // id.
        if (count == 0) {
            add(item);
        }
    }

    public int removeItemByLocalId(long id) {
        return mContentResolver.delete(getContentUri(), "_id=?", new String[]{String.valueOf(id)});
    }

    public int removeItemByRemoteId(Long remoteId) {
        if (remoteId == null) {
            return 0;
        }
        return mContentResolver.delete(getContentUri(), "id_on_server=?",
                new String[]{String.valueOf(remoteId)});
    }

    /**
     * Returns the first row in the database's order; when several rows match, the rest are
     * ignored.
     */
    private T getFirstItem(String selection, String[] selectionArgs) {
        T item = null;
        Cursor cursor = mContentResolver.query(getContentUri(), null, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                item = createItemFromCursorWithExternalReferences(cursor);
            }
            cursor.close();
        }
        return item;
    }
}
