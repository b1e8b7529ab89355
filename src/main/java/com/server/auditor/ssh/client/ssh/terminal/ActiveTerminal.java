/*
 * Ties a session id to its connection and the TerminalView built for it. With this,
 * TerminalActivity can reuse the same view when pages are rebuilt, and TerminalSessions can find a
 * page by session id and take its title from the connection.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import com.server.auditor.ssh.client.models.ActiveConnection;
import com.valmenex.terminal.view.TerminalView;

/**
 * One terminal page: its session id, connection and view.
 */
public class ActiveTerminal {
    private final int sessionId;
    private final ActiveConnection connection;
    private final TerminalView terminalView;

    public ActiveTerminal(int sessionId, ActiveConnection connection, TerminalView terminalView) {
        this.sessionId = sessionId;
        this.connection = connection;
        this.terminalView = terminalView;
    }

    public int getSessionId() {
        return sessionId;
    }

    public ActiveConnection getConnection() {
        return connection;
    }

    public TerminalView getTerminalView() {
        return terminalView;
    }
}
