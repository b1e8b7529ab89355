/*
 * Collects a session's id, size, colour scheme and transport in the constructor and optional
 * settings through setters, then create wires a fresh buffer and emulator into a TerminalSession.
 * The setters must be called before create, which reads the fields at that point. Each create call
 * builds a new buffer and emulator over the same transport.
 */
package com.server.auditor.ssh.client.ssh.connection.factories;

import android.content.Context;

import com.server.auditor.ssh.client.ssh.connection.base.transport.Transport;
import com.valmenex.terminal.buffer.TerminalBuffer;
import com.valmenex.terminal.colorscheme.ColorScheme;
import com.valmenex.terminal.emulator.TerminalEmulator;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.session.TerminalSessionInfo;
import com.valmenex.terminal.transport.common.types.TerminalType;

/**
 * Builds a terminal session with its emulator over a transport.
 */
public class TerminalSessionFactory {
    private final int sessionId;
    private final int columns;
    private final int rows;
    private final int width;
    private final int height;
    private final ColorScheme colorScheme;
    private final Transport transport;
    /**
     * The defaults used when setCharset or setTerminalType is never called.
     */
    private String charset = "UTF-8";
    private TerminalType terminalType = TerminalType.xterm;
    private String keyboardMode;
    private boolean clone;

    public TerminalSessionFactory(int sessionId, Context context, int columns, int rows, int width, int height,
                                  ColorScheme colorScheme, Transport transport) {
        this.sessionId = sessionId;
        this.columns = columns;
        this.rows = rows;
        this.width = width;
        this.height = height;
        this.colorScheme = colorScheme;
        this.transport = transport;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setTerminalType(TerminalType terminalType) {
        this.terminalType = terminalType;
    }

    public void setKeyboardMode(String keyboardMode) {
        this.keyboardMode = keyboardMode;
    }

    public void setClone(boolean clone) {
        this.clone = clone;
    }

    public TerminalSessionInfo create() {
        TerminalBuffer buffer = new TerminalBuffer();
        // The emulator gets the grid size in cells while the session gets the pixel size; the two
        // share the one buffer.
        TerminalEmulator emulator = new TerminalEmulator(columns, rows, colorScheme, buffer);
        return new TerminalSession(sessionId, transport, emulator, buffer, terminalType, charset, width, height);
    }
}
