/*
 * Ties the session lifecycle to an sftp channel: the session thread connects the channel, release
 * disconnects it, and getChannel hands it out.
 */
package com.valmenex.terminal.session;

import com.server.auditor.ssh.client.ssh.connection.transports.ssh.SftpChannel;

/**
 * A file system session over an sftp channel.
 */
public class SftpSession extends TerminalSessionInfo {
    private final SftpChannel channel;

    public SftpSession(int id, SftpChannel channel) {
        super(id);
        this.channel = channel;
    }

    @Override
    protected void open() throws Exception {
        channel.connect();
    }

    @Override
    protected void release() {
        channel.disconnect();
    }

    public SftpChannel getChannel() {
        return channel;
    }
}
