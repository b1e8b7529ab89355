/*
 * Builds a JSch session from the uri, the identity and the settings stored by the setters, and
 * opens either a bare session (for sftp or port forwarding) or a shell channel with a pty on it.
 * The setter values are read only inside connectSession and connect, so the setters must run
 * before those calls. The session and channel are kept in fields, so addForwarding, the streams
 * and getOsType all depend on a prior connect. disconnect closes the channel first, then the
 * session.
 */
package com.server.auditor.ssh.client.ssh.connection.transports.ssh;

import android.text.TextUtils;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.ssh.connection.base.transport.Transport;
import com.valmenex.terminal.transport.common.types.OsType;
import com.valmenex.terminal.transport.common.types.TransportType;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * An ssh shell over JSch. The uri gives user, host and port; the identity gives the password or
 * key, and the user when the uri has none.
 */
public class SshTransport implements Transport {
    private final URI uri;
    private final Identity identity;
    /**
     * Seconds between server-alive messages; 0 or less leaves the interval unset.
     */
    private int keepAlive;
    private boolean agentForwarding;
    private Proxy proxy;
    private UserInfo userInfo;
    private boolean compression;
    private Map<String, String> environment;
    /**
     * Seconds; both connect calls multiply it by 1000 to get milliseconds.
     */
    private int timeout;
    private Session session;
    private ChannelShell channel;

    public SshTransport(URI uri, Identity identity) {
        this.uri = uri;
        this.identity = identity;
    }

    /**
     * Opens the ssh session alone, for a shell or for port forwarding.
     */
    public Session connectSession() throws JSchException, IOException {
        JSch jsch = new JSch();
        // createNewFile makes an empty known_hosts in the app's files directory on first use and
        // leaves an existing one alone, so setKnownHosts is given a file that exists.
        File knownHosts = new File(App.getInstance().getFilesDir(), "known_hosts");
        knownHosts.createNewFile();
        jsch.setKnownHosts(knownHosts.getPath());
        String user = uri.getUserInfo();
        if (TextUtils.isEmpty(user) && identity != null) {
            user = identity.getUsername();
        }
        // The key is loaded from memory under the fixed name "key" with no public key, and a null
        // passphrase is passed on as null.
        if (identity != null && identity.getSshKey() != null && identity.getSshKey().getPrivateKey() != null) {
            String passphrase = identity.getSshKey().getPassphrase();
            jsch.addIdentity("key", identity.getSshKey().getPrivateKey().getBytes(StandardCharsets.UTF_8), null,
                    passphrase != null ? passphrase.getBytes(StandardCharsets.UTF_8) : null);
        }
        session = jsch.getSession(user, uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 22);
        // An empty password is not set, so authentication then relies on the key or on userInfo.
        if (identity != null && !TextUtils.isEmpty(identity.getPassword())) {
            session.setPassword(identity.getPassword());
        }
        // An unknown or changed host key is asked about (UserInfo.promptYesNo); accepted ones are kept.
        session.setConfig("StrictHostKeyChecking", "ask");
        // Offers delayed zlib, then plain zlib, ahead of none in both directions, so compression
        // is used only if the server agrees to it.
        if (compression) {
            session.setConfig("compression.s2c", "zlib@openssh.com,zlib,none");
            session.setConfig("compression.c2s", "zlib@openssh.com,zlib,none");
        }
        if (keepAlive > 0) {
            // keepAlive is in seconds and JSch takes milliseconds, e.g. 60 becomes 60000.
            session.setServerAliveInterval(keepAlive * 1000);
        }
        if (proxy != null) {
            session.setProxy(proxy);
        }
        if (userInfo != null) {
            session.setUserInfo(userInfo);
        }
        // timeout is in seconds, e.g. 30 becomes 30000 ms.
        session.connect(timeout * 1000);
        return session;
    }

    @Override
    public void connect(String terminalType, int columns, int rows, int width, int height) throws Exception {
        // Opens a new session, then a shell channel on it. The pty type and size in cells and
        // pixels, agent forwarding and the environment variables are all set before the channel
        // connects, because they go out during its setup.
        connectSession();
        channel = (ChannelShell) session.openChannel("shell");
        channel.setPtyType(terminalType, columns, rows, width, height);
        channel.setAgentForwarding(agentForwarding);
        if (environment != null) {
            for (Map.Entry<String, String> entry : environment.entrySet()) {
                channel.setEnv(entry.getKey(), entry.getValue());
            }
        }
        channel.connect(timeout * 1000);
    }

    /**
     * Starts forwarding on the connected session as the rule says.
     */
    public void addForwarding(IPFRule rule) throws JSchException {
        // Needs connectSession first, since session is null before it. Local forwarding binds on
        // this side and reaches host:port from the server; remote forwarding binds on the server
        // and reaches host:port from here.
        if (rule.isLocal()) {
            session.setPortForwardingL(rule.getBindAddress(), rule.getBindPort(), rule.getHost(), rule.getPort());
        } else {
            session.setPortForwardingR(rule.getBindAddress(), rule.getBindPort(), rule.getHost(), rule.getPort());
        }
    }

    @Override
    public InputStream getInputStream() throws Exception {
        // Valid only after connect; a session opened by connectSession alone has no channel.
        return channel.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws Exception {
        return channel.getOutputStream();
    }

    @Override
    public boolean isConnected() {
        // Checks the session, not the shell channel, so it is also true for a session used only
        // for forwarding.
        return session != null && session.isConnected();
    }

    @Override
    public void disconnect() {
        // The channel goes first, then the session it runs on; either may be null when connect
        // never got that far.
        if (channel != null) {
            channel.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
    }

    @Override
    public TransportType getType() {
        return TransportType.SSH;
    }

    @Override
    public OsType getOsType() {
        // Before any connect there is no server version, so null is passed to fromServerVersion.
        return OsType.fromServerVersion(session != null ? session.getServerVersion() : null);
    }

    public void setKeepAlive(int keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setAgentForwarding(boolean agentForwarding) {
        this.agentForwarding = agentForwarding;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setCompression(boolean compression) {
        this.compression = compression;
    }

    public void setEnvironment(Map<String, String> environment) {
        this.environment = environment;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
