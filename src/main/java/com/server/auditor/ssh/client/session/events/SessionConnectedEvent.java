/*
 * Immutable bus event holding a session's type, its ActiveConnection, the terminal session info
 * and the connection id, read straight from the public fields. The host list uses its arrival only
 * to redraw.
 */
package com.server.auditor.ssh.client.session.events;

import com.server.auditor.ssh.client.models.ActiveConnection;
import com.valmenex.terminal.session.TerminalSessionInfo;
import com.valmenex.terminal.session.common.types.SessionType;

public class SessionConnectedEvent {
    public final SessionType type;
    public final ActiveConnection connection;
    public final TerminalSessionInfo session;
    public final int connectionId;

    public SessionConnectedEvent(SessionType type, ActiveConnection connection, TerminalSessionInfo session, int connectionId) {
        this.type = type;
        this.connection = connection;
        this.session = session;
        this.connectionId = connectionId;
    }
}
