/*
 * Concrete model for ssh_config rows. It adds no columns and passes both ways of building a model,
 * from new values or from a Cursor on a row, straight to RemoteConfigDBModel.
 */
package com.server.auditor.ssh.client.database.models.config;

import android.database.Cursor;

/**
 * A row of the ssh_config table.
 */
public class SshRemoteConfigDBModel extends RemoteConfigDBModel {

    public SshRemoteConfigDBModel(Integer port, String username, String password, String colorScheme,
                                   String charset) {
        super(port, username, password, colorScheme, charset);
    }

    public SshRemoteConfigDBModel(Cursor cursor) {
        super(cursor);
    }
}
