package com.hunantv.imgo.util;

import android.os.Build;

import java.util.UUID;

/**
 * Stand-in for the host app's AppInfoUtil, which this SDK can't have. Values come from the
 * platform where it has them without the host's context; the ids are made once per process.
 */
public class AppInfoUtil {

    private static final String DEVICE_ID = UUID.randomUUID().toString();
    private static final String UUID_VALUE = UUID.randomUUID().toString();

    public static String getDeviceId() {
        return DEVICE_ID;
    }

    public static String getOsVersion() {
        return String.valueOf(Build.VERSION.RELEASE);
    }

    public static String getAppVersion() {
        return "1.0.0";
    }

    public static String getUuid() {
        return UUID_VALUE;
    }

    public static String getExtraId() {
        return "";
    }

    /**
     * What the platform gives apps since Android 6.
     */
    public static String getMacAddress() {
        return "02:00:00:00:00:00";
    }

    public static String getUserAgent() {
        return System.getProperty("http.agent", "");
    }
}
