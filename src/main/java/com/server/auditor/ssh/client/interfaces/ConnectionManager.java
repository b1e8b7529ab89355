/*
 * Storage operations for a list's connections. saveHost takes a history entry (UsedHost) rather
 * than a plain Connection.
 */
package com.server.auditor.ssh.client.interfaces;

import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * Keeps the connections a list shows.
 */
public interface ConnectionManager {
    void remove(Connection connection);

    void save(Connection connection);

    void saveHost(UsedHost usedHost);
}
