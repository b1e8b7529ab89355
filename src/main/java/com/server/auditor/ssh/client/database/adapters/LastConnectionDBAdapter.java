/*
 * Stores recent-connection records in the "last_connection" table and reads them back through a
 * ContentResolver. saveActiveConnection turns an ActiveConnection into a model and passes it to
 * the inherited add. Both query methods sort by created_at, newest first, and close their cursor
 * after reading. getItemList also drops repeats that sit next to each other.
 * getItemsForBaseAdapter wraps each model in a UsedHost.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.UsedHost;

import java.util.ArrayList;
import java.util.List;

public class LastConnectionDBAdapter extends DbAdapterAbstract<LastConnectionDbModel> {

    public LastConnectionDBAdapter(ContentResolver mContentResolver) {
        super(mContentResolver);
    }

    @Override
    protected String getTable() {
        return "last_connection";
    }

    public long saveActiveConnection(ActiveConnection activeConnection) {
        return add(new LastConnectionDbModel(activeConnection));
    }

    /**
     * Keeps the source order and makes one UsedHost per model, so an empty source gives an empty
     * list.
     */
    public List<UsedHost> getItemsForBaseAdapter(List<LastConnectionDbModel> source) {
        List<UsedHost> res = new ArrayList<>();
        for(LastConnectionDbModel convertFrom : source) {
            res.add(new UsedHost(convertFrom));
        }
        return res;
    }

    public List<LastConnectionDbModel> getItemsListBefore(String lastTime) {
        // The bound is inclusive, so a row whose created_at equals lastTime is returned. Unlike
        // getItemList, this method keeps repeated entries.
        String selection = String.format("%s<=?", "created_at");
        Cursor cursor = mContentResolver.query(getContentUri(),
                null,
                selection,
                new String[]{String.valueOf(lastTime)},
                String.format("%s desc", "created_at"));

        List<LastConnectionDbModel> items = new ArrayList<>();
        // A null cursor and a query with no rows both give an empty list.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    items.add(createItemFromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return items;
    }

    /**
     * Returns the items newest first, skipping entries that repeat the previously added
     * title, user name, host and port.
     */
    @Override
    public List<LastConnectionDbModel> getItemList(String selection, String[] selectionArgs) {
        List<LastConnectionDbModel> itemList = new ArrayList<>();

        Cursor cursor = mContentResolver.query(getContentUri(), null, selection, selectionArgs,
                String.format("%s desc", "created_at"));

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                LastConnectionDbModel previousItem = null;

                do {
                    LastConnectionDbModel currentItem = createItemFromCursor(cursor);

                    // If the factory returns null for a row, that row is skipped and previousItem
                    // stays unchanged.
                    if (currentItem != null) {
                        if (previousItem == null) {
                            itemList.add(currentItem);
                            previousItem = currentItem;
                            // Inside a do-while, continue jumps to the while condition, so
                            // moveToNext still moves the cursor on, both here and at the skip
                            // below.
                            continue;
                        }

                        // Only the last kept item is compared, so only adjacent repeats are
                        // collapsed. For example, rows A, A, B, A come out as A, B, A.
                        if (TextUtils.equals(previousItem.getTitle(), currentItem.getTitle())
                                && TextUtils.equals(previousItem.getUserName(), currentItem.getUserName())
                                && TextUtils.equals(previousItem.getHost(), currentItem.getHost())
                                && portsAreEqual(previousItem.getPort(), currentItem.getPort())) {
                            continue;
                        }

                        itemList.add(currentItem);
                        previousItem = currentItem;
                    }
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return itemList;
    }

    /**
     * A null-safe comparison: 22 and 22 are equal, null and null are equal, and 22 and null are
     * not.
     */
    private boolean portsAreEqual(Integer port1, Integer port2) {
        return (port1 != null)
                ? port1.equals(port2)
                : (port2 == null);
    }

    @Override
    public LastConnectionDbModel createItemFromCursor(Cursor cursor) {
        return new LastConnectionDbModel(cursor);
    }

    @Override
    public LastConnectionDbModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return createItemFromCursor(cursor);
    }
}
