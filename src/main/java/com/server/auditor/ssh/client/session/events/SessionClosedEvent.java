/*
 * Immutable bus event holding a session's type and its connection id; the host list redraws when
 * it arrives.
 */
package com.server.auditor.ssh.client.session.events;

import com.valmenex.terminal.session.common.types.SessionType;

public class SessionClosedEvent {
    public final SessionType type;
    public final int connectionId;

    public SessionClosedEvent(SessionType type, int connectionId) {
        this.type = type;
        this.connectionId = connectionId;
    }
}
