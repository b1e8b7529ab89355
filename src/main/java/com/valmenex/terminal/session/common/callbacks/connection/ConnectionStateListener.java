/*
 * Callbacks for a session's connect, ready, disconnect and error events, one callback per state.
 */
package com.valmenex.terminal.session.common.callbacks.connection;

/**
 * Session state changes, delivered on the main thread.
 */
public interface ConnectionStateListener {
    void onConnected();

    void onSessionReady();

    void onDisconnected();

    void onError(Exception exception);
}
