/*
 * Pairs a registered connection with its terminal session, which stays null until
 * setTerminalSession is called. SessionStorageService keeps these by id and treats a null terminal
 * session as a registration whose session never opened, which is the only case removeSession
 * drops.
 */
package com.server.auditor.ssh.client.session.service;

import com.server.auditor.ssh.client.models.ActiveConnection;
import com.valmenex.terminal.session.TerminalSession;

/**
 * A registered connection and, once created, its terminal session.
 */
public class ServiceSession {
    private ActiveConnection activeConnection;
    private TerminalSession terminalSession;

    public ServiceSession(ActiveConnection activeConnection) {
        this.activeConnection = activeConnection;
    }

    public ActiveConnection getActiveConnection() {
        return activeConnection;
    }

    public void setActiveConnection(ActiveConnection activeConnection) {
        this.activeConnection = activeConnection;
    }

    public TerminalSession getTerminalSession() {
        return terminalSession;
    }

    public void setTerminalSession(TerminalSession terminalSession) {
        this.terminalSession = terminalSession;
    }
}
