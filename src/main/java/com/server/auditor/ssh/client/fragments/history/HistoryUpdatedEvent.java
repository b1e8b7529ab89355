package com.server.auditor.ssh.client.fragments.history;

/**
 * Posted on the bus whenever history rows were added or removed.
 */
public class HistoryUpdatedEvent {
}
