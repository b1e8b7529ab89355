/*
 * Imitates the crash reporter's static entry point.
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the crash reporting service's client, which no package registry serves: reported
 * exceptions are written to the log only.
 */
public final class Crashlytics {
    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "reported exception", throwable);
    }
}
