/*
 * Read-only accessors for one rule's direction, bind endpoint and target endpoint.
 */
package com.valmenex.terminal.transport.ssh.portforwarding;

/**
 * One port forwarding rule. Local: bindAddress:bindPort here to host:port there. Remote:
 * bindAddress:bindPort on the server to host:port here.
 */
public interface IPFRule {
    boolean isLocal();

    String getBindAddress();

    int getBindPort();

    String getHost();

    int getPort();
}
