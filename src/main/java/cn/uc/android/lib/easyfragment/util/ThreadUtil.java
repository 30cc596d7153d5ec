/*
 * Static helpers that queue a Runnable on the main looper. post and schedule are the same call
 * with no delay.
 */
package cn.uc.android.lib.easyfragment.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread at a later pass of its loop, also when called from the main thread.
 */
public final class ThreadUtil {

    private ThreadUtil() {
    }

    public static void post(Runnable r) {
        scheduleDelayed(r, 0);
    }

    public static void schedule(Runnable r) {
        scheduleDelayed(r, 0);
    }

    public static void scheduleDelayed(Runnable r, long delayMillis) {
        // A Handler always queues the task rather than running it inline, so even a zero delay
        // runs only after the current message finishes.
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
    }
}
