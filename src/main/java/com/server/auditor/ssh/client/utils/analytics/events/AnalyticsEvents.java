/*
 * Sends two fixed analytics events through the single AnalyticsTracker instance.
 */
package com.server.auditor.ssh.client.utils.analytics.events;

import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

/**
 * Stand-in for the analytics events: they only reach the logging AnalyticsTracker.
 */
public final class AnalyticsEvents {
    private AnalyticsEvents() {
    }

    public static void trackOsType(String osName) {
        // The OS name becomes the label, and the value is always 0.
        AnalyticsTracker.getInstance().sendEvent("Session", "OS Type", osName, 0L);
    }

    public static void trackCloseConnections() {
        AnalyticsTracker.getInstance().sendEvent("Hosts", "Close Connections", null, 0L);
    }
}
