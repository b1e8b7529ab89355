/*
 * Binds the groups table to GroupDBModel and adds two reads filtered by status: all live groups,
 * and the live children of one group. Groups load no other rows, so both cursor builders return
 * the same plain model.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.DbHelper;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.SyncableModel;

import java.util.List;

public class GroupDBAdapter extends DbAdapterAbstract<GroupDBModel> {

    public GroupDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return DbHelper.TABLE_GROUPS;
    }

    @Override
    public GroupDBModel createItemFromCursor(Cursor cursor) {
        return new GroupDBModel(cursor);
    }

    @Override
    public GroupDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return createItemFromCursor(cursor);
    }

    /**
     * All groups not marked deleted, at every level.
     */
    public List<GroupDBModel> getItemListWhichNotDeleted() {
        // Binds the selection as status<>'2'; the column's integer affinity makes SQLite compare
        // the text argument as a number.
        return getItemList("status<>?", new String[]{String.valueOf(SyncableModel.STATUS_DELETED)});
    }

    /**
     * The direct, not deleted subgroups of the group with that local id.
     */
    public List<GroupDBModel> getItemsListByGroupId(long parentId) {
        // Top-level groups have a NULL parent, which parent_group_id=? never matches, so this
        // method cannot list them.
        return getItemList("parent_group_id=? AND status<>?",
                new String[]{String.valueOf(parentId), String.valueOf(SyncableModel.STATUS_DELETED)});
    }
}
