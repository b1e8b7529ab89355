/*
 * Writes a debug line to the Android log and, when a builder is given, appends "tag: message" to
 * it while holding that builder's lock.
 */
package com.valmenex.terminal.logging;

import android.util.Log;

/**
 * Logs a line and keeps it in the given session log.
 */
public class TerminalLog {
    public static void append(StringBuilder log, String tag, String message) {
        Log.d(tag, message);
        if (log != null) {
            synchronized (log) {
                log.append(tag).append(": ").append(message).append('\n');
            }
        }
    }
}
