/*
 * Hands every caller the same process-wide EventBus from EventBus.getDefault(), so posters and
 * subscribers meet.
 */
package com.server.auditor.ssh.client.utils;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's one event bus.
 */
public final class BusProvider {
    private BusProvider() {
    }

    public static EventBus getInstance() {
        return EventBus.getDefault();
    }
}
