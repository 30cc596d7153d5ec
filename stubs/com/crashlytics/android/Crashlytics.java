package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the crash reporter com.crashlytics.android.Crashlytics, which no registry serves: its reporting
 * server can't be had, so the messages and exceptions go to the device log.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        // The real log(String) adds to crash reports only, not logcat.
        Log.i(TAG, String.valueOf(message));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal", throwable);
    }
}
