/*
 * Static wrappers over java.util.Base64; decoding throws IllegalArgumentException on characters
 * outside the alphabet, line breaks included.
 */
package com.melvitix.pe.common.util;

/**
 * Base64 with the standard alphabet and padding.
 */
public class Base64 {

    private Base64() {
    }

    public static byte[] base64ToByteArray(String s) {
        return java.util.Base64.getDecoder().decode(s);
    }

    public static String byteArrayToBase64(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
