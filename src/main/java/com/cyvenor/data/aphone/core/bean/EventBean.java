/*
 * Plain record of one stored report; EventStore and DbHelper map it column for column onto the
 * pending and offline tables.
 */
package com.cyvenor.data.aphone.core.bean;

/**
 * 待上报事件，存于数据库
 */
public class EventBean {
    public int id;//入库顺序
    public String bid;
    public String eventId;
    public String method;//GET或POST
    public String params;//POST为请求体，GET为参数的JSON
    public String url;
    public String create_time;
    public int status;//失败时的http状态码
}
