/*
 * Answers isRooted from two signals checked in order, the build's tag text and then each su path,
 * stopping at the first match; every call repeats the file checks.
 */
package com.wellatra.mjsdk.utils;

import android.os.Build;

import java.io.File;

/**
 * Rooted-device check for the ad request: a test-keys build or an su binary on the usual paths.
 */
public class Root {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/xbin/su",
            "/data/local/bin/su", "/su/bin/su"};

    private static final Root INSTANCE = new Root();

    public static Root getInstance() {
        return INSTANCE;
    }

    public boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // exists() answers false on a lookup error as well as on absence.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
