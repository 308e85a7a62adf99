package com.velnenor.gagtmhelper;

import android.util.Log;

/**
 * Logging that only prints when it has been enabled.
 */
public class GaGtmLog {

    /**
     * Every read and write of the flag happens under this lock, so a call to enable on one thread
     * is seen by logging calls on any other.
     */
    private static volatile Object mLock = new Object();
    /**
     * Starts false, so nothing reaches the system log until enable(true) has been called.
     */
    private static volatile boolean mEnabled = false;

    private GaGtmLog() {
    }

    /**
     * Enables the output from this logger.
     *
     * @param enable false to disable logging.
     */
    public static void enable(boolean enable) {
        synchronized (mLock) {
            mEnabled = enable;
        }
    }

    /**
     * Prints debug logs.
     */
    public static void d(String tag, String msg) {
        synchronized (mLock) {
            if (mEnabled) {
                Log.d(tag, msg);
            }
        }
    }

    /**
     * Prints error logs.
     */
    public static void e(String tag, String msg) {
        synchronized (mLock) {
            if (mEnabled) {
                Log.e(tag, msg);
            }
        }
    }

}
