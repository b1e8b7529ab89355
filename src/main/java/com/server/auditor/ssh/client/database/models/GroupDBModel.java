/*
 * Maps one groups row to and from ContentValues, on top of the sync fields of SyncableModel. It
 * also carries a host count that exists only in memory.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of the groups table. A null parent means a top-level group.
 */
public class GroupDBModel extends SyncableModel {

    private String mTitle;
    /**
     * Holds the parent's local id; toContentValues writes null as SQL NULL.
     */
    private Long mParentGroupId;
    /**
     * Filled in by the host list; not stored.
     */
    private transient int mCountAllNestedHosts;

    /**
     * A new group starts with local id 0 and status changed until add assigns its id.
     */
    public GroupDBModel(String title, Long parentGroupId) {
        mTitle = title;
        mParentGroupId = parentGroupId;
    }

    public GroupDBModel(Cursor cursor) {
        super(cursor);
        mTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        mParentGroupId = getLongOrNull(cursor, "parent_group_id");
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        values.put("parent_group_id", mParentGroupId);
        return values;
    }

    public String getTitle() {
        return mTitle;
    }

    public Long getParentGroupId() {
        return mParentGroupId;
    }

    public int getCountAllNestedHosts() {
        return mCountAllNestedHosts;
    }

    public void setCountAllNestedHosts(int countAllNestedHosts) {
        mCountAllNestedHosts = countAllNestedHosts;
    }
}
