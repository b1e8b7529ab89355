/*
 * Immutable value object that hands one forwarding rule to the ssh transport through IPFRule. A
 * rule holds a direction flag, the address and port to bind, and the target host and port. Every
 * field is final and is set once in the constructor.
 */
package com.server.auditor.ssh.client.models;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

public class PortForwardingRule implements IPFRule {
    private final boolean local;
    private final String bindAddress;
    private final int bindPort;
    private final String host;
    private final int port;

    public PortForwardingRule(boolean local, String bindAddress, int bindPort, String host, int port) {
        this.local = local;
        this.bindAddress = bindAddress;
        this.bindPort = bindPort;
        this.host = host;
        this.port = port;
    }

    @Override
    public boolean isLocal() {
        return local;
    }

    @Override
    public String getBindAddress() {
        return bindAddress;
    }

    @Override
    public int getBindPort() {
        return bindPort;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }
}
