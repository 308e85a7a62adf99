package com.velnenor.gagtmhelper;

import android.content.Context;

/**
 * Reports each uncaught exception to GA as a short description, then hands it on to the handler
 * that was installed before.
 */
public class GaGtmExceptionParser {

    private static boolean mEnabled = false;

    private GaGtmExceptionParser() {
    }

    /**
     * Installs the reporting handler once per process.
     */
    public static synchronized void enableExceptionParsing(Context context) {
        if (mEnabled) {
            return;
        }
        mEnabled = true;
        final Context appContext = context.getApplicationContext();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                GaGtmUtils.pushException(appContext, getDescription(thread, ex));
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }

    /**
     * "Exception (@class:method:line) {thread}" for the root cause and its top frame.
     */
    private static String getDescription(Thread thread, Throwable ex) {
        Throwable cause = ex;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        StackTraceElement[] trace = cause.getStackTrace();
        String where = (trace.length > 0) ? " (@" + trace[0].getClassName() + ":"
                + trace[0].getMethodName() + ":" + trace[0].getLineNumber() + ")" : "";
        return cause.getClass().getSimpleName() + where + " {" + thread.getName() + "}";
    }
}
