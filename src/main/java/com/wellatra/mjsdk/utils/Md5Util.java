/*
 * Produces MD5 digests as 32 lowercase hex characters, either of a string (null on any failure) or
 * of a file's contents.
 */
package com.wellatra.mjsdk.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Util {
    private Md5Util() {
    }

    /**
     * Hex编码表，Hex数字按照位值从小到大的顺序为：0123456789abcdef
     */
    static final char[] HEX_DIGITS = {
            '0',
            '1',
            '2',
            '3',
            '4',
            '5',
            '6',
            '7',
            '8',
            '9',
            'a',
            'b',
            'c',
            'd',
            'e',
            'f',};

    public static final String md5(final String s) {
        // getBytes below uses the platform default charset, so the same string can hash
        // differently where that default differs; any exception returns null.
        try {
            // 创建一个提供信息摘要算法的对象，初始化为md5算法对象
            byte[] bytes = s.getBytes();
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            // 计算后获得字节数组
            messageDigest.update(bytes);
            byte[] md = messageDigest.digest();

            // 把数组每一字节换成16进制连成md5字符串
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The byte is sign-extended to int; >>> 4 then & 0xf keeps only its high nibble,
                // so 0xAB gives 'a' here and 'b' on the next line.
                str[k++] = HEX_DIGITS[byte0 >>> 4 & 0xf];
                str[k++] = HEX_DIGITS[byte0 & 0xf];
            }
            // 返回摘要的十六进制字符串
            return new String(str);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 计算文件的MD5值
     */
    public static String getFileMd5(String path) throws Exception {
        byte[] digest = digestFile(path);
        String md5str = "";
        for (int i = 0; i < digest.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, giving a
            // zero-padded pair: 0x0A becomes "10a", then "0a".
            md5str += Integer.toString((digest[i] & 0xFF) + 0x100, 16).substring(1);
        }
        return md5str;
    }

    private static byte[] digestFile(String path) throws Exception {
        InputStream fis;
        fis = new FileInputStream(path);
        byte[] buffer = new byte[1024];
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        int numRead;
        try {
            // Reads 1024-byte chunks until read returns -1; the finally block closes the stream
            // even if reading throws.
            do {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    md5.update(buffer, 0, numRead);
                }
            } while (numRead != -1);
        } finally {
            fis.close();
        }
        return md5.digest();
    }

}
