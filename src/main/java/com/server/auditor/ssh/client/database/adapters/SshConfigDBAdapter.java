/*
 * Binds the ssh_config table to SshRemoteConfigDBModel for the generic reads and writes of
 * DbAdapterAbstract. Config rows load no other rows, so both cursor builders return the same
 * model. HostsDBAdapter reads all of them to resolve each host's ssh_config_id.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.DbHelper;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;

public class SshConfigDBAdapter extends DbAdapterAbstract<SshRemoteConfigDBModel> {

    public SshConfigDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return DbHelper.TABLE_SSH_CONFIG;
    }

    @Override
    public SshRemoteConfigDBModel createItemFromCursor(Cursor cursor) {
        return new SshRemoteConfigDBModel(cursor);
    }

    @Override
    public SshRemoteConfigDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return createItemFromCursor(cursor);
    }
}
