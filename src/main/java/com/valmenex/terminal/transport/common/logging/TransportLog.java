/*
 * Collects session messages. Each one goes to the Android debug log and to the message listener as
 * a level and text pair, and ERROR messages also replace the last error.
 */
package com.valmenex.terminal.transport.common.logging;

import android.util.Log;
import android.util.Pair;

/**
 * What a session reports while it connects; the last error is kept for the error dialog and the
 * history.
 */
public class TransportLog {
    public static final int INFO = 0;
    public static final int ERROR = 1;

    /**
     * Only the most recent ERROR text is kept; it stays null until one arrives.
     */
    private String lastError;
    private MessageListener messageListener;

    public interface MessageListener {
        void onMessage(Pair<Integer, String> message);
    }

    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    public void message(int level, String text) {
        Log.d("TransportLog", text);
        if (level == ERROR) {
            lastError = text;
        }
        MessageListener listener = messageListener;
        // The listener runs on the thread that called message.
        if (listener != null) {
            listener.onMessage(new Pair<Integer, String>(level, text));
        }
    }

    /**
     * The exception's message, or its class name when it has none.
     */
    public void error(Exception e) {
        message(ERROR, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
    }

    public String getLastError() {
        return lastError;
    }
}
