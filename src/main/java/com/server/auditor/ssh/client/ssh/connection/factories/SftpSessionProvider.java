/*
 * Holds a connection id and an sftp channel and wraps them in a new SftpSession on each create
 * call; the context argument is not stored.
 */
package com.server.auditor.ssh.client.ssh.connection.factories;

import android.content.Context;

import com.server.auditor.ssh.client.ssh.connection.transports.ssh.SftpChannel;
import com.valmenex.terminal.session.SftpSession;
import com.valmenex.terminal.session.TerminalSessionInfo;

public class SftpSessionProvider {
    private final long connectionId;
    private final SftpChannel channel;

    public SftpSessionProvider(long connectionId, Context context, SftpChannel channel) {
        this.connectionId = connectionId;
        this.channel = channel;
    }

    public TerminalSessionInfo create() {
        // The long id is narrowed to int, the key type the session service stores sftp sessions
        // under.
        return new SftpSession((int) connectionId, channel);
    }
}
