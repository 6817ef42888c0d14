/*
 * Derives a cache key from text by passing it to Md5Util.md5; encode, from and getKey all delegate
 * to keyFor, so they always agree.
 */
package com.wellatra.mjsdk.request;

import com.wellatra.mjsdk.utils.Md5Util;

/**
 * The file-name-safe cache key of a URL or any other text: its MD5 in hex. Every name here gives
 * the same key for the same text.
 */
public class ImageCacheKey {

    public static String keyFor(String text) {
        return Md5Util.md5(text);
    }

    public static String encode(String text) {
        return keyFor(text);
    }

    public static String from(String text) {
        return keyFor(text);
    }

    public static String getKey(String text) {
        return keyFor(text);
    }
}
