/*
 * Runs a shell over a transport. open connects with the terminal type and the emulator's size,
 * then the session thread decodes the input stream with the chosen charset and feeds each chunk to
 * the emulator; when the stream ends, a disconnect is reported. Outgoing text is encoded with the
 * same charset and written on a single writer thread. The listener gets onSessionReady before
 * onConnected, because the session thread posts them in that order.
 */
package com.valmenex.terminal.session;

import com.server.auditor.ssh.client.ssh.connection.base.transport.Transport;
import com.valmenex.terminal.buffer.TerminalBuffer;
import com.valmenex.terminal.emulator.TerminalEmulator;
import com.valmenex.terminal.transport.common.logging.TransportLog;
import com.valmenex.terminal.transport.common.types.OsType;
import com.valmenex.terminal.transport.common.types.TerminalType;
import com.valmenex.terminal.transport.common.types.TransportType;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A shell session: the server's output goes through the charset into the emulator, typed text
 * goes out on a writer thread.
 */
public class TerminalSession extends TerminalSessionInfo {
    private final Transport transport;
    private final TerminalEmulator emulator;
    private final TerminalBuffer buffer;
    private final TerminalType terminalType;
    private final Charset charset;
    private final int width;
    private final int height;
    /**
     * A single thread, so writes reach the stream in the order write was called.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    public TerminalSession(int id, Transport transport, TerminalEmulator emulator, TerminalBuffer buffer,
                           TerminalType terminalType, String charset, int width, int height) {
        super(id);
        this.transport = transport;
        this.emulator = emulator;
        this.buffer = buffer;
        this.terminalType = terminalType;
        // Charset.forName throws for an unknown or unsupported name, so a bad charset fails here
        // in the constructor.
        this.charset = Charset.forName(charset);
        this.width = width;
        this.height = height;
    }

    @Override
    protected void open() throws Exception {
        getLog().message(TransportLog.INFO, "Connecting");
        transport.connect(terminalType.getName(), emulator.getColumns(), emulator.getRows(), width, height);
        getLog().message(TransportLog.INFO, "Connected");
        // Ready before the connected callbacks, so the connected event finds the session's status.
        notifySessionReady();
    }

    /**
     * Reads until the stream ends, then reports the disconnect.
     */
    @Override
    protected void onOpened() {
        char[] chars = new char[8192];
        try {
            // The reader keeps a partial multi-byte char between reads, and the emulator continues
            // any escape sequence split across chunks.
            Reader reader = new InputStreamReader(transport.getInputStream(), charset);
            int count;
            // read blocks on the session thread and returns -1 when the stream ends. An exception
            // is logged and also ends the loop, so a disconnect follows either way.
            while ((count = reader.read(chars)) >= 0) {
                emulator.append(chars, 0, count);
            }
        } catch (Exception e) {
            getLog().error(e);
        }
        notifyDisconnected();
    }

    @Override
    protected void release() {
        // After shutdown, write sees isShutdown and drops the text.
        writer.shutdown();
        transport.disconnect();
    }

    public void write(final String text) {
        if (writer.isShutdown()) {
            return;
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream out = transport.getOutputStream();
                    out.write(text.getBytes(charset));
                    out.flush();
                } catch (Exception e) {
                    getLog().error(e);
                }
            }
        });
    }

    public TerminalEmulator getEmulator() {
        return emulator;
    }

    public TerminalBuffer getBuffer() {
        return buffer;
    }

    public TransportType getTransportType() {
        return transport.getType();
    }

    public OsType getOsType() {
        return transport.getOsType();
    }

    /**
     * Terminal sessions are listed in the connections notification.
     */
    public boolean isNotificationAllowed() {
        return true;
    }
}
