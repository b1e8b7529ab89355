/*
 * Bus subscriber contract that pairs the session-connected event with the history-changed signal,
 * so a screen can refresh on either one.
 */
package com.server.auditor.ssh.client.interfaces;

import com.server.auditor.ssh.client.fragments.history.HistoryUpdatedEvent;
import com.server.auditor.ssh.client.session.events.SessionConnectedEvent;

/**
 * A screen that follows sessions and history on the bus.
 */
public interface HistoryEventsListener {
    void onSessionConnected(SessionConnectedEvent event);

    void onHistoryUpdated(HistoryUpdatedEvent event);
}
