/*
 * Concrete model for telnet_config rows. It adds nothing of its own and hands both construction
 * paths, from new values or from a positioned Cursor, to RemoteConfigDBModel.
 */
package com.server.auditor.ssh.client.database.models.config;

import android.database.Cursor;

/**
 * A row of the telnet_config table.
 */
public class TelnetRemoteConfigDBModel extends RemoteConfigDBModel {

    public TelnetRemoteConfigDBModel(Integer port, String username, String password, String colorScheme,
                                      String charset) {
        super(port, username, password, colorScheme, charset);
    }

    public TelnetRemoteConfigDBModel(Cursor cursor) {
        super(cursor);
    }
}
