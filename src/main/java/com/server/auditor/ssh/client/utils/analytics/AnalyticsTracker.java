/*
 * Writes each analytics event to the debug log under the tag Analytics, and nothing else is done
 * with it.
 */
package com.server.auditor.ssh.client.utils.analytics;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this project: events are only logged.
 */
public final class AnalyticsTracker {
    private static final AnalyticsTracker instance = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    public void sendEvent(String category, String action, String label, Long value) {
        // Parts are joined with " / "; a null label or value prints as null.
        Log.d("Analytics", category + " / " + action + " / " + label + " / " + value);
    }
}
