/*
 * A volatile switch gates debug output: setEnabled flips it, and log, like Logger's debug methods,
 * writes only while it is on.
 */
package com.wellatra.mjsdk.utils;

import android.util.Log;

/**
 * The host's debug-log switch (MJManager/MJWallManager.showDebugLog). While it is off, the SDK's
 * debug messages, here and in Logger, are dropped.
 */
public class DebugLog {
    private static final String TAG = "MJSDK_DEBUG";

    /**
     * Package-private so Logger reads this same field directly.
     */
    static volatile boolean enabled = false;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void log(String msg) {
        if (enabled) {
            Log.d(TAG, String.valueOf(msg));
        }
    }
}
