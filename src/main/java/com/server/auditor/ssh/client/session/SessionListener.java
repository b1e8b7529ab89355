/*
 * Callbacks for one session: opened and closed carry the session info, while a failed connection
 * gives only an int code.
 */
package com.server.auditor.ssh.client.session;

import com.valmenex.terminal.session.TerminalSessionInfo;

/**
 * What the opener of a session hears about it.
 */
public interface SessionListener {
    void onSessionOpened(TerminalSessionInfo session);

    void onSessionClosed(TerminalSessionInfo session);

    void onConnectionFailed(int code);
}
