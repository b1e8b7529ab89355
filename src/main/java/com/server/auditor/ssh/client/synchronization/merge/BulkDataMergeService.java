package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;

/**
 * Writes one kind of server item into the local database.
 */
public abstract class BulkDataMergeService<T> {

    /**
     * Merges an item during the first sync of this device.
     */
    public abstract void mergeFirstTime(T item);

    /**
     * Merges an item during a later sync.
     */
    public abstract void mergeDefaultTime(T item);

    /**
     * Removes the local items the server has deleted.
     */
    public abstract void deleteItems(DeleteSet set);
}
