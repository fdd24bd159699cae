/*
 * Holds one process-wide flag for whether the app is in the background.
 */
package com.cyvenor.data.aphone.core.manager;

/**
 * 应用前后台切换状态
 */
public class AppSwitchManager {
    public static boolean paused;//应用处于后台
}
