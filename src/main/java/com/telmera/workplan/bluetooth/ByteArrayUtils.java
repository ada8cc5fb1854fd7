/*
 * Byte-array helpers: upper-case hex text and concatenation.
 */
package com.telmera.workplan.bluetooth;

public class ByteArrayUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Example: {0x16, 0x4A} gives "164A". A null array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The & 0xFF stops a negative byte from sign-extending: 0xFF gives index 15, 'F',
            // instead of an out-of-range index.
            hex[i * 2] = HEX_DIGITS[(bytes[i] & 0xFF) >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }

    public static byte[] concatByteArrays(byte[] first, byte[] second) {
        // Neither array may be null; {1, 2} and {3} give {1, 2, 3}.
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
