/*
 * Reads device facts: the debug flag, manufacturer, model, SDK version and free space on the data
 * partition.
 */
package com.cyvenor.data.aphone.core.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public class DeviceInfo {

    private static final String SDK_VERSION = "1.0.0";//本SDK版本

    public static String getIsDebug() {
        // 1 when LogUtil debugging is on, otherwise 0.
        return LogUtil.isDebug ? "1" : "0";
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * 数据分区可用空间，单位MB
     */
    public static long getAvailableSize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Available blocks times block size gives bytes, and dividing by 1048576 with truncation
        // gives MB; e.g. 100000 blocks of 4096 bytes are 409600000 bytes, which is 390 MB.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / (1024 * 1024);
    }
}
