/*
 * Writes debug log lines through android.util.Log only while the static isDebug flag is set.
 */
package com.cyvenor.data.aphone.core.util;

import android.util.Log;

/**
 * 日志，仅在调试开关打开时输出
 */
public class LogUtil {

    public static boolean isDebug = false;//调试开关

    public static void debug(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }
}
