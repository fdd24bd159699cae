/*
 * Report addresses, empty until the host sets them; the reporters read them at each send.
 */
package com.cyvenor.data.aphone.core.constants;

/**
 * 上报地址，由宿主应用设置
 */
public class UrlContants {
    public static String playerUrl = "";
    public static String drmUrl = "";
    public static String crashUrl = "";
    public static String clickUrl = "";
}
