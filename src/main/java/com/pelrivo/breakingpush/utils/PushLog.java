/*
 * Static level gate in front of android.util.Log. Each method forwards a message only when the
 * shared logLevel is at or below that method's priority.
 */
package com.pelrivo.breakingpush.utils;

import android.util.Log;

/**
 * Logging of the library. Messages below the log level (android.util.Log priorities, INFO by
 * default) are dropped.
 */
public class PushLog {

    private static int logLevel = Log.INFO;

    /**
     * Takes a Log priority constant and applies to all callers; e.g. Log.WARN (5) lets w and e
     * through and drops v, d and i.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void v(String tag, String msg) {
        if (logLevel <= Log.VERBOSE) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (logLevel <= Log.DEBUG) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (logLevel <= Log.INFO) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (logLevel <= Log.WARN) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (logLevel <= Log.ERROR) Log.e(tag, msg);
    }
}
