/*
 * Runs a local shell process as the transport: connect starts the shell interactively, with TERM
 * set and its error output merged into its output. The input stream wraps the process output and
 * turns each \n into \r\n; the output stream turns each \r the terminal sends into \n. Whether it
 * is connected is read from whether the process has exited.
 */
package com.server.auditor.ssh.client.ssh.connection.transports.local;

import com.server.auditor.ssh.client.ssh.connection.base.transport.Transport;
import com.valmenex.terminal.transport.common.types.OsType;
import com.valmenex.terminal.transport.common.types.TransportType;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The device's own shell as an interactive process. It has no pty, so the carriage returns a
 * terminal sends become new lines, and the shell's new lines reach the terminal as "\r\n".
 */
public class LocalTransport implements Transport {
    private final String shellPath;
    private Process process;

    public LocalTransport(String shellPath) {
        this.shellPath = shellPath;
    }

    @Override
    public void connect(String terminalType, int columns, int rows, int width, int height) throws Exception {
        // -i asks the shell to act interactively even though its input is a pipe.
        ProcessBuilder builder = new ProcessBuilder(shellPath, "-i");
        // Merged so error output reaches the terminal through the one input stream.
        builder.redirectErrorStream(true);
        builder.environment().put("TERM", terminalType);
        process = builder.start();
    }

    @Override
    public InputStream getInputStream() {
        return new InputStream() {
            // connect must have run first; before it, process is null and building the stream
            // fails.
            private final InputStream in = process.getInputStream();
            private boolean lineFeedPending;

            @Override
            public int read() throws IOException {
                // A \n read last time was returned as \r and held back; it is returned now, so
                // "a\n" reads as a, \r, \n.
                if (lineFeedPending) {
                    lineFeedPending = false;
                    return '\n';
                }
                int b = in.read();
                // End of stream (-1) is not \n, so it passes through unchanged.
                lineFeedPending = b == '\n';
                return lineFeedPending ? '\r' : b;
            }

            /**
             * Returns what is there without waiting for more than the first byte.
             */
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                // Blocks only for the first byte; more bytes are taken while a held \n is pending
                // or the process has bytes ready.
                int b = read();
                if (b < 0) {
                    return -1;
                }
                int count = 0;
                buffer[offset + count++] = (byte) b;
                // Checking lineFeedPending keeps a \r from being returned without its \n when
                // input pauses; if length runs out first, e.g. length 1, the \n comes from the
                // next call.
                while (count < length && (lineFeedPending || in.available() > 0)) {
                    buffer[offset + count++] = (byte) read();
                }
                return count;
            }
        };
    }

    @Override
    public OutputStream getOutputStream() {
        return new FilterOutputStream(process.getOutputStream()) {
            @Override
            public void write(int b) throws IOException {
                // FilterOutputStream routes array writes through write(int), so those bytes are
                // converted too.
                out.write(b == '\r' ? '\n' : b);
            }
        };
    }

    @Override
    public boolean isConnected() {
        return process != null && isAlive();
    }

    private boolean isAlive() {
        try {
            // exitValue throws IllegalThreadStateException while the process is still running,
            // which is what marks it alive here.
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    @Override
    public void disconnect() {
        // Does nothing before connect, since process is still null.
        if (process != null) {
            process.destroy();
        }
    }

    @Override
    public TransportType getType() {
        return TransportType.Local;
    }

    @Override
    public OsType getOsType() {
        return OsType.Android;
    }
}
