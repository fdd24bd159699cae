/*
 * Formats millisecond times in the device's default time zone: compact for reports and readable
 * for stored rows.
 */
package com.cyvenor.data.aphone.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * 上报时间，如20261216083000
     */
    public static String formatTime(long millis) {
        // A new formatter is created on every call, because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(millis));
    }

    /**
     * 入库时间，如2026-12-16 08:30:00
     */
    public static String formatDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
