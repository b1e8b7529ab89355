/*
 * Base class for sessions. connect starts a thread that calls open, marks the session connected,
 * posts CONNECTED and then runs onOpened, which may block for the whole life of the session.
 * Events pass through the main looper and reach whatever listener is set when they run. close
 * marks the session closed before release, so a read loop that ends because of release reports no
 * disconnect.
 */
package com.valmenex.terminal.session;

import android.os.Handler;
import android.os.Looper;

import com.valmenex.terminal.session.common.callbacks.connection.ConnectionStateListener;
import com.valmenex.terminal.transport.common.logging.TransportLog;

/**
 * A session that connects on a thread of its own and reports its state on the main thread. A
 * session closed by the app reports no disconnect.
 */
public abstract class TerminalSessionInfo {
    protected final int id;
    private final TransportLog log = new TransportLog();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because they are written on the session thread or by close and read from other
     * threads.
     */
    private volatile ConnectionStateListener listener;
    private volatile boolean connected;
    private volatile boolean closed;

    protected TerminalSessionInfo(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public TransportLog getLog() {
        return log;
    }

    public void setConnectionStateListener(ConnectionStateListener listener) {
        this.listener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    open();
                    connected = true;
                    post(State.CONNECTED, null);
                    onOpened();
                } catch (final Exception e) {
                    // A failed open leaves connected false and reports only onError, which
                    // receives the exception.
                    log.error(e);
                    post(State.ERROR, e);
                }
            }
        }, "session-" + id).start();
    }

    public void close() {
        // closed is set before release, so notifyDisconnected from the ending read loop sees it.
        closed = true;
        connected = false;
        release();
    }

    /**
     * Opens the connection; runs on the session's thread.
     */
    protected abstract void open() throws Exception;

    /**
     * Runs on the session's thread once connected.
     */
    protected void onOpened() {
    }

    protected abstract void release();

    protected void notifySessionReady() {
        post(State.READY, null);
    }

    protected void notifyDisconnected() {
        if (!closed) {
            connected = false;
            post(State.DISCONNECTED, null);
        }
    }

    private enum State { CONNECTED, READY, DISCONNECTED, ERROR }

    private void post(final State state, final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the event runs, not when it is posted; a null listener
                // drops the event.
                ConnectionStateListener l = listener;
                if (l == null) {
                    return;
                }
                switch (state) {
                    case CONNECTED:
                        l.onConnected();
                        break;
                    case READY:
                        l.onSessionReady();
                        break;
                    case DISCONNECTED:
                        l.onDisconnected();
                        break;
                    case ERROR:
                        l.onError(e);
                        break;
                }
            }
        });
    }
}
