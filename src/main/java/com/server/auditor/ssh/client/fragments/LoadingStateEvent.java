/*
 * Immutable bus event whose single final flag tells whether loading is now on.
 */
package com.server.auditor.ssh.client.fragments;

/**
 * Posted when a screen turns the host list's loading on or off.
 */
public class LoadingStateEvent {
    public final boolean isLoading;

    public LoadingStateEvent(boolean isLoading) {
        this.isLoading = isLoading;
    }
}
