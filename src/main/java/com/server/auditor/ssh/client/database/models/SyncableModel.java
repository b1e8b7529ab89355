/*
 * Serves as the base of every row model. It holds _id and the three sync columns, reads them from
 * a cursor, and writes all but _id into ContentValues, which subclasses extend with their own
 * columns. GroupDBAdapter and HostsDBAdapter leave rows with STATUS_DELETED out of their filtered
 * lists.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row that is synced with the server: its local id, its id on the server, the server's update
 * time and a sync status.
 */
public abstract class SyncableModel {

    /**
     * Must match the stored status values; the column default 0 in DbHelper equals STATUS_SYNCED.
     */
    public static final int STATUS_SYNCED = 0;
    public static final int STATUS_CHANGED = 1;
    public static final int STATUS_DELETED = 2;

    /**
     * Stays 0 until the row is inserted or read; AUTOINCREMENT ids start at 1, so 0 never names a
     * stored row.
     */
    protected long mId;
    private Long mIdOnServer;
    private String mUpdatedAt;
    /**
     * A model made in the app is not on the server yet.
     */
    private int mStatus = STATUS_CHANGED;

    public SyncableModel() {
    }

    public SyncableModel(Cursor cursor) {
        // getColumnIndexOrThrow makes a cursor that lacks a sync column fail here with
        // IllegalArgumentException.
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        mIdOnServer = getLongOrNull(cursor, "id_on_server");
        mUpdatedAt = cursor.getString(cursor.getColumnIndexOrThrow("updated_at"));
        mStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
    }

    /**
     * The sync columns; the local id is never written, the table assigns it.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id_on_server", mIdOnServer);
        values.put("updated_at", mUpdatedAt);
        // Status is always written, so the column default never applies to rows written from
        // models.
        values.put("status", mStatus);
        return values;
    }

    public long getIdInDatabase() {
        return mId;
    }

    public void setIdInDatabase(long id) {
        mId = id;
    }

    public void setIdOnServer(Long idOnServer) {
        mIdOnServer = idOnServer;
    }

    public String getUpdatedAtTime() {
        return mUpdatedAt;
    }

    public void setUpdatedAtTime(String updatedAt) {
        mUpdatedAt = updatedAt;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    /**
     * The column's value, or null when it holds NULL.
     */
    protected static Long getLongOrNull(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // The isNull check comes first because getLong on a NULL column returns 0, which would
        // look like a real id.
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    protected static Integer getIntOrNull(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // Same null check as getLongOrNull, for int columns.
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }
}
