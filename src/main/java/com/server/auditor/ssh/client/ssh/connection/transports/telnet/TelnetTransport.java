/*
 * Connects a telnet client with terminal-type, echo and suppress-go-ahead option handlers. When
 * the identity names a user, it logs in by reading until the login prompt and then the password
 * prompt, answering each one. The bytes read during login are kept and placed ahead of the live
 * stream, so the terminal still shows the banner and the prompts. getInputStream returns that
 * combined stream after connect and null before it. The constructor parses the port, so a
 * non-numeric port throws NumberFormatException there.
 */
package com.server.auditor.ssh.client.ssh.connection.transports.telnet;

import android.text.TextUtils;

import com.server.auditor.ssh.client.models.TelnetIdentity;
import com.server.auditor.ssh.client.ssh.connection.base.transport.Transport;
import com.valmenex.terminal.transport.common.types.OsType;
import com.valmenex.terminal.transport.common.types.TransportType;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

/**
 * A telnet shell over commons-net. With a user name in the identity it answers the login and
 * password prompts itself; what it read stays in the stream for the terminal.
 */
public class TelnetTransport implements Transport {
    /**
     * Milliseconds, used both as the connect timeout and as the read timeout while waiting for
     * each prompt.
     */
    private static final int PROMPT_TIMEOUT = 10000;

    private final String host;
    private final int port;
    private final TelnetIdentity identity;
    private TelnetClient client;
    private InputStream input;

    public TelnetTransport(String host, String port, TelnetIdentity identity) {
        this.host = host;
        this.port = Integer.parseInt(port);
        this.identity = identity;
    }

    @Override
    public void connect(String terminalType, int columns, int rows, int width, int height) throws Exception {
        client = new TelnetClient();
        // Accepts the server's request for the terminal type without offering it first.
        client.addOptionHandler(new TerminalTypeOptionHandler(terminalType, false, false, true, false));
        // Echo is neither requested nor accepted on either side.
        client.addOptionHandler(new EchoOptionHandler(false, false, false, false));
        // Suppress go-ahead is both offered and accepted in both directions.
        client.addOptionHandler(new SuppressGAOptionHandler(true, true, true, true));
        client.setConnectTimeout(PROMPT_TIMEOUT);
        client.connect(host, port);
        input = client.getInputStream();
        if (identity != null && !TextUtils.isEmpty(identity.getUsername())) {
            ByteArrayOutputStream seen = new ByteArrayOutputStream();
            // The read timeout keeps waitFor from blocking forever on a server that never prompts;
            // a SocketTimeoutException then ends connect.
            client.setSoTimeout(PROMPT_TIMEOUT);
            // Matching on the end of the text means both "Login:" and "login: " satisfy "ogin:",
            // whatever the case of the first letter.
            waitFor("ogin:", seen);
            send(identity.getUsername());
            waitFor("assword:", seen);
            // A null password is sent as an empty line, so the password prompt is still answered.
            send(identity.getPassword() != null ? identity.getPassword() : "");
            // The read timeout is cleared before the stream goes to the terminal, which may sit
            // idle for a long time.
            client.setSoTimeout(0);
            // Both waitFor calls appended to seen, so this replays the banner, both prompts and
            // anything else read, then continues with the live stream.
            input = new SequenceInputStream(new ByteArrayInputStream(seen.toByteArray()), client.getInputStream());
        }
    }

    private void waitFor(String prompt, ByteArrayOutputStream seen) throws IOException {
        InputStream in = client.getInputStream();
        // Only the bytes read since this call are searched, so the login prompt text cannot
        // satisfy the password wait.
        int start = seen.size();
        int b;
        while ((b = in.read()) >= 0) {
            seen.write(b);
            String text = new String(seen.toByteArray(), start, seen.size() - start, StandardCharsets.UTF_8);
            if (text.endsWith(prompt) || text.endsWith(prompt + " ")) {
                return;
            }
        }
        // End of stream before a match makes connect fail, e.g. with "Connection closed before
        // ogin:".
        throw new IOException("Connection closed before " + prompt.trim());
    }

    private void send(String line) throws IOException {
        OutputStream out = client.getOutputStream();
        // Telnet lines end with CR LF.
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Override
    public InputStream getInputStream() {
        return input;
    }

    @Override
    public OutputStream getOutputStream() {
        return client.getOutputStream();
    }

    @Override
    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    @Override
    public void disconnect() {
        try {
            // A disconnect error is only printed, so disconnect never throws.
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public TransportType getType() {
        return TransportType.Telnet;
    }

    @Override
    public OsType getOsType() {
        return OsType.Unknown;
    }
}
