package com.melvitix.pe.common.util;

/**
 * Hex text to bytes and back; two upper-case digits a byte, so {0x0A, 0x0B, 0x0C} is "0A0B0C".
 */
public class Hex2Byte {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private Hex2Byte() {
    }

    public static byte[] hex2Byte(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    public static String byte2Hex(byte[] bytes) {
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            sb.append(DIGITS[(bytes[i] >> 4) & 0xF]).append(DIGITS[bytes[i] & 0xF]);
        }
        return sb.toString();
    }
}
