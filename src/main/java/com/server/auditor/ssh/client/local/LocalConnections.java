/*
 * Holds the app-wide entry for the device's own shell.
 */
package com.server.auditor.ssh.client.local;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;

public class LocalConnections {
    /**
     * The device's own shell, offered on the host list.
     */
    public static final Connection LOCAL = new Connection("Local Terminal", "localhost", ConnectionType.local,
            null, null, null) {
        @Override
        public LocalProperties getLocalProperties() {
            return new LocalProperties();
        }
    };
}
