/*
 * UsedHost parcels this by name and reads it back with valueOf, so constant names must stay
 * stable.
 */
package com.server.auditor.ssh.client.models.connections;

/**
 * The protocol of a connection. none and both_ssh_telnet make the user choose one before connecting.
 */
public enum ConnectionType {
    none,
    ssh,
    telnet,
    both_ssh_telnet,
    local
}
