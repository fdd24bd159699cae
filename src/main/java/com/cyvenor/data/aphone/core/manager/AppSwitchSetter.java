/*
 * Keeps the reporting switch in a static field behind a lazily created singleton.
 */
package com.cyvenor.data.aphone.core.manager;

import android.content.Context;

/**
 * 主动上报开关
 */
public class AppSwitchSetter {

    /**
     * Static, so every instance and any direct reader see the same switch.
     */
    public static boolean reportEnabled;
    private static AppSwitchSetter instance;

    public static synchronized AppSwitchSetter getInstance(Context context) {
        if (instance == null) {
            instance = new AppSwitchSetter();
        }
        return instance;
    }

    public void setReportEnabled(boolean enabled) {
        reportEnabled = enabled;
    }
}
