/*
 * Thin static wrappers over one private SharedPreferences file named by SdkConstants.SP_NAME. A
 * null context or an empty key makes writes do nothing and makes reads return the default.
 */
package com.wellatra.mjsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SpUtil {
    public static void putString(Context context, String key, String value) {
        // An empty or null value is dropped too, so this method cannot store an empty string or
        // clear an entry.
        if (context != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            // apply writes to disk asynchronously, but the getters see the new value at once.
            getPrefs(context).edit().putString(key, value).apply();
        }
    }

    public static String getString(Context context, String key) {
        return context != null && !TextUtils.isEmpty(key) ? getPrefs(context).getString(key, "") : "";
    }

    public static boolean getBoolean(Context context, String key) {
        return context != null && !TextUtils.isEmpty(key) && getPrefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (context != null && !TextUtils.isEmpty(key)) {
            getPrefs(context).edit().putBoolean(key, value).apply();
        }
    }

    public static int getInt(Context context, String key) {
        // Returns -1 both when the key is missing and when -1 was stored, so callers cannot tell
        // the two apart.
        return context != null && !TextUtils.isEmpty(key) ? getPrefs(context).getInt(key, -1) : -1;
    }

    public static void putInt(Context context, String key, int value) {
        if (context != null && !TextUtils.isEmpty(key)) {
            getPrefs(context).edit().putInt(key, value).apply();
        }
    }

    public static long getLong(Context context, String key) {
        return context != null && !TextUtils.isEmpty(key) ? getPrefs(context).getLong(key, -1L) : -1;
    }

    public static void putLong(Context context, String key, long value) {
        if (context != null && !TextUtils.isEmpty(key)) {
            getPrefs(context).edit().putLong(key, value).apply();
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(SdkConstants.SP_NAME, Context.MODE_PRIVATE);
    }
}
