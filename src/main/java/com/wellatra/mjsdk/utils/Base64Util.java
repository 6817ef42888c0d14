/*
 * Converts between bytes and standard Base64 text, which uses A–Z, a–z, 0–9, '+' and '/' with '='
 * padding. The static initializer builds a 64-entry alphabet and a reverse table once. encodeBytes
 * and decodeChars do the bit packing, and the String wrappers convert text through the platform
 * default charset. Decoding rejects input whose length is not a multiple of four, and input with
 * characters outside the alphabet.
 */
package com.wellatra.mjsdk.utils;

public class Base64Util {

    /**
     * Filled in index order, so each position is the 6-bit value that its character stands for;
     * for example index 26 is 'a' and index 62 is '+'.
     */
    private static char[] ALPHABET = new char[64];
    /**
     * Maps an ASCII code to its 6-bit value, or to -1 for any character outside the alphabet; it
     * has 128 slots, so callers must reject characters above 127 before indexing.
     */
    private static byte[] DECODE_TABLE;

    static {
        int i = 0;
        for (char ch = 'A'; ch <= 'Z'; ch++)
            ALPHABET[i++] = ch;

        for (char ch = 'a'; ch <= 'z'; ch++)
            ALPHABET[i++] = ch;

        for (char ch = '0'; ch <= '9'; ch++)
            ALPHABET[i++] = ch;

        ALPHABET[i++] = '+';
        ALPHABET[i++] = '/';
        DECODE_TABLE = new byte[128];
        // Every slot starts as -1 so that any character the next loop does not assign is reported
        // as illegal by decodeChars.
        for (int j = 0; j < DECODE_TABLE.length; j++)
            DECODE_TABLE[j] = -1;

        for (int k = 0; k < 64; k++)
            DECODE_TABLE[ALPHABET[k]] = (byte) k;

    }


    public static String encodeToString(String str) {
        return new String(encode(str.getBytes()));
    }

    public static char[] encode(byte bytes[]) {
        return encodeBytes(bytes, bytes.length);
    }

    public static char[] encodeBytes(byte bytes[], int length) {
        // Counts the output characters that carry data, without padding. For 4 input bytes this is
        // (16+2)/3 = 6, while out has ((4+2)/3)*4 = 8 slots, so the last two slots become '='.
        int encodedLength = (length * 4 + 2) / 3;
        char[] out = new char[((length + 2) / 3) * 4];
        int sourcePos = 0;
        for (int index = 0; sourcePos < length; ) {
            int value1 = bytes[sourcePos++] & 0xff;
            // Input bytes missing from the last group are read as zero, so the group still yields
            // four indices; the encodedLength checks below then turn the surplus positions into
            // '='.
            int value2 = sourcePos >= length ? 0 : bytes[sourcePos++] & 0xff;
            int value3 = sourcePos >= length ? 0 : bytes[sourcePos++] & 0xff;
            // Splits the 24 bits of three bytes into four 6-bit alphabet indices, highest bits
            // first.
            int alphabet1 = value1 >>> 2;
            int alphabet2 = (value1 & 3) << 4 | value2 >>> 4;
            int alphabet3 = (value2 & 0xf) << 2 | value3 >>> 6;
            int alphabet4 = value3 & 0x3f;
            out[index++] = ALPHABET[alphabet1];
            out[index++] = ALPHABET[alphabet2];
            // At this point index has already been advanced past the first two characters, so it
            // is the absolute output position compared with encodedLength.
            out[index] = index >= encodedLength ? '=' : ALPHABET[alphabet3];
            index++;
            out[index] = index >= encodedLength ? '=' : ALPHABET[alphabet4];
            index++;
        }

        return out;
    }

    public static String decodeToString(String s) {
        return new String(decode(s));
    }

    public static byte[] decode(String s) {
        return decodeChars(s.toCharArray());
    }

    public static byte[] decodeChars(char chars[]) {
        int length = chars.length;
        if (length % 4 != 0) {
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        }
        // Strips trailing '=' from the effective length, so "QQ==" is decoded as 2 characters and
        // "QUJD" keeps all 4.
        while (length > 0 && chars[length - 1] == '=')
            length--;
        // Each 4 characters give 3 bytes, and partial groups are rounded down: 2 characters give 1
        // byte and 3 characters give (9)/4 = 2 bytes.
        int new_length = (length * 3) / 4;
        byte out[] = new byte[new_length];
        int x = 0;
        int y = 0;
        for (; x < length; ) {
            char c0 = chars[x++];
            char c1 = chars[x++];
            // In a short final group, the missing characters are replaced by 65 ('A'), which the
            // table maps to 0; the new_length checks below then drop the bytes those characters
            // would produce.
            char c2 = x >= length ? 65 : chars[x++];
            char c3 = x >= length ? 65 : chars[x++];
            // '\177' is octal 127, the last index of DECODE_TABLE.
            if (c0 > '\177' || c1 > '\177' || c2 > '\177' || c3 > '\177') {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            byte b0 = DECODE_TABLE[c0];
            byte b1 = DECODE_TABLE[c1];
            byte b2 = DECODE_TABLE[c2];
            byte b3 = DECODE_TABLE[c3];
            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data. " + (int) c0);
            }
            byte byte0 = (byte) (b0 << 2 | b1 >>> 4);
            byte byte1 = (byte) ((b1 & 0xf) << 4 | b2 >>> 2);
            byte byte2 = (byte) ((b2 & 3) << 6 | b3);
            out[y++] = byte0;
            // These checks stop the last group from writing more bytes than new_length allows,
            // once padding has been removed.
            if (y < new_length)
                out[y++] = byte1;
            if (y < new_length)
                out[y++] = byte2;
        }

        return out;
    }

    private Base64Util() {
    }
}
