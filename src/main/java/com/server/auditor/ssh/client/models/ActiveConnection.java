/*
 * Built through Connection's copy constructor, so setters called on it change only this copy's
 * fields and not the source connection's.
 */
package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * A connection with an open or opening session; its id is the session id.
 */
public class ActiveConnection extends Connection {
    public ActiveConnection(Connection connection) {
        super(connection);
    }
}
