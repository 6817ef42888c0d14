/*
 * Hands string and byte encryption to native functions in the mjsdk_core library, each selected by
 * a cryptType of 0 or 1. The keyed overloads resize the key and let exceptions propagate. The
 * keyless overloads catch exceptions and return null.
 */
package com.wellatra.mjsdk.utils;

import java.util.Arrays;

/**
 * Description: 加解密工具类
 */
public final class EncryptionUtil {

    static {
        // Runs on first use of the class; if the library is absent, the load error is raised at
        // that point.
        System.loadLibrary("mjsdk_core");
    }

    private static native String encryptData(String oldData, int cryptType, Object... args) throws Exception;

    private static native byte[] encryptByteData(byte[] oldData, int cryptType, Object... args) throws Exception;

    private static native String decryptData(String oldData, int cryptType, Object... args) throws Exception;

    private static native byte[] decryptByteData(byte[] oldData, int cryptType, Object... args) throws Exception;

    // 此处是中继广告后台加解密调用
    public static String rtbEncryptData(String oldData, byte[] secretKey, boolean encrypt) throws Exception {
        if (secretKey != null && secretKey.length > 0) {
            // copyOf forces exactly 16 bytes: a longer key is cut short and a shorter one is
            // padded with zeros, so 10 bytes gain six zero bytes. A null or empty key passes
            // through unchanged.
            secretKey = Arrays.copyOf(secretKey, 16);
        }
        // A byte[] is not an Object[], so the key is wrapped as the single vararg element, even
        // when it is null.
        return encryptData(oldData, encrypt ? 0 : 1, secretKey);
    }

    public static String rtbEncryptData(String oldData, boolean encrypt) {
        String newData = null;
        try {
            // type 0 加密 1 解密
            newData = encryptData(oldData, encrypt ? 0 : 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newData;
    }

    public static byte[] rtbEncryptData(byte[] oldData, byte[] secretKey, boolean encrypt) throws Exception {
        if (secretKey != null && secretKey.length > 0) {
            secretKey = Arrays.copyOf(secretKey, 16);
        }
        return encryptByteData(oldData, encrypt ? 0 : 1, secretKey);
    }

    public static byte[] rtbEncryptData(byte[] oldData, boolean encrypt) {
        byte[] secretData = null;
        try {
            // type 0 加密 1 解密
            secretData = encryptByteData(oldData, encrypt ? 0 : 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return secretData;
    }

    // 中继广告解密后台数据
    public static String rtbDecryptData(String oldData, boolean encrypt) throws Exception {
        // The flag maps the same way as in rtbEncryptData: true gives 0 and false gives 1.
        return decryptData(oldData, encrypt ? 0 : 1);
    }

    public static byte[] rtbDecryptData(byte[] oldData, boolean encrypt) throws Exception {
        return decryptByteData(oldData, encrypt ? 0 : 1);
    }

}
