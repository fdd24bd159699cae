/*
 * Plain record of one stored offline heartbeat, matching the heartbeat table's columns.
 */
package com.cyvenor.data.aphone.core.bean;

/**
 * 离线心跳，存于数据库
 */
public class OffLineHbBean {
    public int id;//入库顺序
    public String url;
    public String eventId;
    public String bid;
    public String params;//请求体
}
