/*
 * Forwards debug and warning messages to android.util.Log.
 */
package com.server.auditor.ssh.client.utils.logging;

import android.util.Log;

public final class AppLog {
    private AppLog() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Same as debug; both call Log.d.
     */
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
