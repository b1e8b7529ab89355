/*
 * An interface for a shell connection that a terminal session reads from and writes to. connect
 * comes first; the streams and type information serve an open connection, and disconnect ends it.
 * LocalTransport is one implementation.
 */
package com.server.auditor.ssh.client.ssh.connection.base.transport;

import com.valmenex.terminal.transport.common.types.OsType;
import com.valmenex.terminal.transport.common.types.TransportType;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte stream to a shell. connect blocks, so sessions call it off the main thread.
 */
public interface Transport {
    void connect(String terminalType, int columns, int rows, int width, int height) throws Exception;

    InputStream getInputStream() throws Exception;

    OutputStream getOutputStream() throws Exception;

    boolean isConnected();

    void disconnect();

    TransportType getType();

    OsType getOsType();
}
