/*
 * Connection sets this to local only for the local connection type.
 */
package com.server.auditor.ssh.client.models.connections;

/**
 * Whether a connection reaches another machine or this device.
 */
public enum ConnectionHostType {
    remote,
    local
}
