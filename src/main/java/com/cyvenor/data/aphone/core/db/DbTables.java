/*
 * Names the three report tables that DbHelper creates.
 */
package com.cyvenor.data.aphone.core.db;

/**
 * 数据库表名
 */
public class DbTables {
    public static final String PENDING_TABLE = "mgtv_data_pending_reporter";//上报失败待重报
    public static final String OFFLINE_TABLE = "mgtv_data_offline_reporter";//无网络时暂存
    public static final String OFLHB_TABLE = "mgtv_data_oflhb_reporter";//离线心跳
    /**
     * An alias: it names the same table as PENDING_TABLE.
     */
    public static final String TABLE_EVENT = PENDING_TABLE;//上报失败的事件，网络恢复时与待处理数据一起重报
}
