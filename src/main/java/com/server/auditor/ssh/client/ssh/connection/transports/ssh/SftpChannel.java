/*
 * Opens an sftp channel on a session that its own SshTransport opens. User info and timeout only
 * pass through to that transport, so they take effect only when set before connect. getChannel
 * returns null until connect succeeds.
 */
package com.server.auditor.ssh.client.ssh.connection.transports.ssh;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.UserInfo;
import com.server.auditor.ssh.client.models.Identity;

import java.net.URI;

/**
 * JSch's sftp channel on an ssh session of its own.
 */
public class SftpChannel {
    private final SshTransport transport;
    private ChannelSftp channel;

    public SftpChannel(URI url, Identity identity) {
        transport = new SshTransport(url, identity);
    }

    public void setUserInfo(UserInfo userInfo) {
        transport.setUserInfo(userInfo);
    }

    public void setTimeout(int timeout) {
        transport.setTimeout(timeout);
    }

    public void connect() throws JSchException, java.io.IOException {
        // connectSession builds and connects the session before the channel is opened, so a
        // session failure throws before any channel exists.
        channel = (ChannelSftp) transport.connectSession().openChannel("sftp");
        channel.connect();
    }

    public ChannelSftp getChannel() {
        return channel;
    }

    public void disconnect() {
        transport.disconnect();
    }
}
