/*
 * A callback that receives the id a newly opened terminal session was registered under.
 */
package com.server.auditor.ssh.client.ssh;

public interface SshConnectListener {
    void onConnected(int localConnectionId);
}
