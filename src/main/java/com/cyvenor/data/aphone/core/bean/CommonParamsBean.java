/*
 * Holds two host-set string parameters as process-wide static fields.
 */
package com.cyvenor.data.aphone.core.bean;

/**
 * 宿主应用设置的公共参数
 */
public class CommonParamsBean {
    public static String rdc;
    public static String rch;
}
