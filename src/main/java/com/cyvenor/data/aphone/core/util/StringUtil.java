/*
 * True for null or a zero-length string; whitespace counts as content.
 */
package com.cyvenor.data.aphone.core.util;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
