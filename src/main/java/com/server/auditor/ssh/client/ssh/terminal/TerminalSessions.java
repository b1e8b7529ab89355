/*
 * An ordered list of ActiveTerminals that TerminalActivity fills from the open sessions and reads
 * by page position. A lookup by position returns null when nothing is there, and a lookup by
 * session id returns -1, so callers need not check bounds first.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The terminals of the open sessions, in tab order.
 */
public class TerminalSessions {
    private final List<ActiveTerminal> terminals = new ArrayList<>();

    public void add(ActiveTerminal terminal) {
        terminals.add(terminal);
    }

    public void clear() {
        terminals.clear();
    }

    public int size() {
        return terminals.size();
    }

    /**
     * Null for a position with no terminal.
     */
    public ActiveTerminal getTerminal(int position) {
        return position >= 0 && position < terminals.size() ? terminals.get(position) : null;
    }

    /**
     * The connection's alias, or "user@address" without one.
     */
    public String getTitle(int position) {
        ActiveTerminal terminal = getTerminal(position);
        if (terminal == null) {
            return "";
        }
        String alias = terminal.getConnection().getAlias();
        // getHeaderText is used when the alias is null or empty.
        return TextUtils.isEmpty(alias) ? terminal.getConnection().getHeaderText() : alias;
    }

    public int indexOf(int sessionId) {
        // A linear search in which the first terminal with a matching id wins if ids repeat.
        for (int i = 0; i < terminals.size(); i++) {
            if (terminals.get(i).getSessionId() == sessionId) {
                return i;
            }
        }
        return -1;
    }
}
