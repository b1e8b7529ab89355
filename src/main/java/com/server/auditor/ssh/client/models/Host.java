/*
 * A saved host seen as a Connection, plus its group and last interaction date. Only ssh or telnet
 * properties are passed in; its local properties are always null.
 */
package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * A saved host as the host list shows it; its id is the row id in the hosts table.
 */
public class Host extends Connection {
    private final GroupDBModel mGroup;
    private final String mInteractionDate;

    public Host(long id, String alias, String host, ConnectionType type, SshProperties sshProperties,
                TelnetProperties telnetProperties, GroupDBModel group, String interactionDate) {
        super(alias, host, type, sshProperties, telnetProperties, null);
        // The id is stored in both mId and mHostId. If a copy of this host later gets a different
        // id through setId, getHostId still returns the saved row.
        mId = id;
        mHostId = id;
        mGroup = group;
        mInteractionDate = interactionDate;
    }

    public GroupDBModel getGroup() {
        return mGroup;
    }

    public String getInteractionDate() {
        return mInteractionDate;
    }
}
