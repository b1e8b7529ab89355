/*
 * Holds one shared instance, created when the class loads. Its single Logger writes caught
 * throwables, with their stack traces, to the Android error log under a fixed tag.
 */
package com.valmenex.terminal.logging.crash;

import android.util.Log;

/**
 * Reports caught exceptions that should not stop the app.
 */
public final class CrashReporter {

    private static final CrashReporter sInstance = new CrashReporter();

    private final Logger mLogger = new Logger();

    private CrashReporter() {
    }

    public static CrashReporter getInstance() {
        return sInstance;
    }

    public Logger getLogger() {
        return mLogger;
    }

    /**
     * Writes reports to the Android log.
     */
    public static final class Logger {
        private static final String TAG = "CrashReporter";

        private Logger() {
        }

        public void logException(Throwable throwable) {
            Log.e(TAG, "Caught exception", throwable);
        }
    }
}
