/*
 * Carries one message string as an immutable event payload, set once by the constructor and never
 * changed.
 */
package com.server.auditor.ssh.client.session.events;

/**
 * A line of a session's connection log.
 */
public class SessionMessageEvent {
    public final String message;

    public SessionMessageEvent(String message) {
        this.message = message;
    }
}
