/*
 * The outcome of one attempt. UsedHost restores it with values()[ordinal].
 */
package com.server.auditor.ssh.client.fragments.history;

/**
 * Stored in history rows by ordinal, so new values go at the end.
 */
public enum ConnectionStatus {
    connecting,
    success,
    failed,
    canceled
}
