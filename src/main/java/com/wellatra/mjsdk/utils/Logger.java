/*
 * Wraps android.util.Log with a default tag. The many debug-level names funnel into debugWithTag,
 * which checks DebugLog.enabled on every call, as do info and d(tag, msg, tr); warn, error, f and
 * e skip the check. Messages pass through String.valueOf, so a null one is logged as "null".
 */
package com.wellatra.mjsdk.utils;

import android.util.Log;

/**
 * SDK log through android.util.Log. Debug and info messages go out only while the host has
 * turned the debug log on (DebugLog); warnings and errors always do.
 */
public class Logger {
    private static final String TAG = "MJSDK";

    public static void debug(String msg) {
        debugWithTag(TAG, msg);
    }

    public static void log(String msg) {
        debugWithTag(TAG, msg);
    }

    public static void logMessage(String msg) {
        debugWithTag(TAG, msg);
    }

    public static void d(String msg) {
        debugWithTag(TAG, msg);
    }

    public static void logWithTag(String tag, String msg) {
        debugWithTag(tag, msg);
    }

    public static void debugWithTag(String tag, String msg) {
        if (DebugLog.enabled) {
            // A null or empty tag falls back to "MJSDK".
            Log.d(tag == null || tag.isEmpty() ? TAG : tag, String.valueOf(msg));
        }
    }

    public static void info(String msg) {
        if (DebugLog.enabled) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (DebugLog.enabled) {
            // Unlike debugWithTag, the tag is passed on unchanged, with no fallback for null or
            // empty.
            Log.d(tag, String.valueOf(msg), tr);
        }
    }

    public static void warn(String msg) {
        warn(TAG, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag == null || tag.isEmpty() ? TAG : tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    /** A fatal misuse by the host app, such as a missing key. */
    public static void f(String msg) {
        // Logged at error level exactly as error(msg) is.
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, String.valueOf(msg), tr);
    }
}
