/*
 * Picks a charset name by exact locale equality: zh_CN gives GBK, zh_TW gives Big5, and anything
 * else, including null or plain zh, gives UTF-8.
 */
package com.melvitix.pe.core;

import java.util.Locale;

public class Locale2Charset {

    private Locale2Charset() {
    }

    public static String getCharset(Locale locale) {
        if (Locale.SIMPLIFIED_CHINESE.equals(locale)) {
            return "GBK";
        }
        if (Locale.TRADITIONAL_CHINESE.equals(locale)) {
            return "Big5";
        }
        return "UTF-8";
    }
}
