/*
 * Reports session connection outcomes and closures through AnalyticsTracker under the Session
 * category.
 */
package com.server.auditor.ssh.client.utils.analytics.events;

import com.server.auditor.ssh.client.session.SessionTracker;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.valmenex.terminal.session.TerminalSession;

/**
 * Stand-in for the session analytics: results and durations only reach the logging
 * AnalyticsTracker.
 */
public final class SessionAnalytics {
    private SessionAnalytics() {
    }

    public static void trackConnectionResult(SessionTracker tracker, boolean success) {
        // Only success picks the action, Connected or Failed; the label is null and the value 0.
        AnalyticsTracker.getInstance().sendEvent("Session", success ? "Connected" : "Failed", null, 0L);
    }

    public static void trackSessionClosed(SessionTracker tracker, int sessionId, TerminalSession session) {
        // The label is the session's transport type as text and the value is
        // tracker.getDuration(sessionId); a null session throws here.
        AnalyticsTracker.getInstance().sendEvent("Session", "Closed",
                String.valueOf(session.getTransportType()), tracker.getDuration(sessionId));
    }
}
