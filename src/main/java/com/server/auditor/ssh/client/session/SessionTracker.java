/*
 * Keeps one open time per session id; onSessionOpened records it and getDuration consumes it, and
 * both lock the tracker.
 */
package com.server.auditor.ssh.client.session;

import android.os.SystemClock;
import android.util.SparseArray;

/**
 * When each session opened, so analytics can tell how long it lasted.
 */
public class SessionTracker {
    private final SparseArray<Long> openedAt = new SparseArray<>();

    public synchronized void onSessionOpened(int sessionId) {
        // Elapsed realtime keeps counting through sleep and ignores clock changes; reopening an id
        // overwrites its start.
        openedAt.put(sessionId, SystemClock.elapsedRealtime());
    }

    /**
     * Milliseconds since the session opened; 0 for a session never seen open.
     */
    public synchronized long getDuration(int sessionId) {
        Long start = openedAt.get(sessionId);
        // Each start is read once and then removed, so a second call for the same id returns 0.
        openedAt.remove(sessionId);
        return start == null ? 0 : SystemClock.elapsedRealtime() - start;
    }
}
