/*
 * Encrypts and decrypts strings with AES under a key derived from a text seed, and carries the
 * ciphertext as uppercase hex. Encryption runs from deriveAesKey to aesEncrypt to bytesToHex, and
 * decryption runs back through hexToBytes and aesDecrypt. Both sides must use the same seed for
 * the bytes to round-trip. The hex helpers also work on their own for converting plain text.
 */
package com.wellatra.mjsdk.utils;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密工具类
 */
public class AesHexUtil {

    private final static String HEX_DIGITS = "0123456789ABCDEF";

    /**
     * 加密
     * @param seed 密钥
     * @param clear 待加密数据
     * @return 加密后的16进制字符串
     * @throws Exception
     */
    public static String encryptAesHex(String seed, String clear) throws Exception {
        // String.getBytes uses the platform default charset for both the seed and the text, so
        // peers must share that charset to get the same key and plaintext.
        byte[] rawKey = deriveAesKey(seed.getBytes());
        byte[] result = aesEncrypt(rawKey, clear.getBytes());
        return bytesToHex(result);
    }

    /**
     * 解密
     * @param seed 密钥
     * @param encrypted 待解密的16进制字符串
     * @return 解密后的字符串
     * @throws Exception
     */
    public static String decryptAesHex(String seed, String encrypted)  throws Exception {
        byte[] rawKey = deriveAesKey(seed.getBytes());
        byte[] enc = hexToBytes(encrypted);
        byte[] result = aesDecrypt(rawKey, enc);
        return new String(result);
    }

    /**
     * The 128-bit key is the first 16 bytes of SHA-1 applied twice to the seed, which is what a
     * SHA1PRNG seeded with the seed alone gave; a runtime's generator may mix in its own entropy.
     */
    private static byte[] deriveAesKey(byte[] seed) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // A SHA-1 digest is 20 bytes, and copyOf keeps the first 16, which is the AES-128 key
        // length.
        byte[] raw = Arrays.copyOf(sha1.digest(sha1.digest(seed)), 16);
        return raw;
    }

    private static byte[] aesEncrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        // The bare "AES" name leaves the mode and padding to the provider's default, so encryption
        // and decryption must run on providers with the same default.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private static byte[] aesDecrypt(byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }


    public static String toHex(String txt) {
        return bytesToHex(txt.getBytes());
    }
    public static String fromHex(String hex) {
        return new String(hexToBytes(hex));
    }

    public static byte[] hexToBytes(String hex) {
        int m = 0, n = 0;
        // The length is rounded down, so a trailing odd character is ignored: "A7F" gives one
        // byte.
        int byteLen = hex.length() / 2; // 每两个字符描述一个字节
        byte[] ret = new byte[byteLen];
        for (int i = 0; i < byteLen; i++) {
            m = i * 2 + 1;
            n = m + 1;
            // Two characters are parsed as base 16, in either case, and then narrowed: "A7" is 167
            // and is stored as byte -89. A non-hex character throws NumberFormatException.
            int intVal = Integer.valueOf(hex.substring(i * 2, m) + hex.substring(m, n), 16);
            ret[i] = (byte) intVal;
        }
        return ret;
    }

    public static String bytesToHex(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            appendHexByte(sb, b[i]);
        }
        return sb.toString();
    }

    private static void appendHexByte(StringBuffer sb, byte b) {
        // Masking with 0x0f undoes sign extension: byte -89 (0xA7) shifted right is -6, which
        // masks to 10 and gives 'A', and the low nibble gives '7'.
        sb.append(HEX_DIGITS.charAt((b >> 4) & 0x0f)).append(HEX_DIGITS.charAt(b & 0x0f));
    }
}
