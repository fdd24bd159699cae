/*
 * Turns a report record into ContentValues and inserts it through DbHelper into the table the
 * caller names. One overload writes the event layout and the other the heartbeat layout.
 */
package com.cyvenor.data.aphone.core.util;

import android.content.ContentValues;
import android.content.Context;

import com.cyvenor.data.aphone.core.bean.EventBean;
import com.cyvenor.data.aphone.core.bean.OffLineHbBean;
import com.cyvenor.data.aphone.core.db.DbHelper;

/**
 * 事件入库，等待网络恢复后重报
 */
public class EventStore {

    public static void saveEvent(Context context, EventBean bean, String table) {
        // id is left out, so SQLite assigns the next autoincrement id and rows stay in save order.
        ContentValues values = new ContentValues();
        values.put("bid", bean.bid);
        values.put("eventId", bean.eventId);
        values.put("method", bean.method);
        values.put("params", bean.params);
        values.put("url", bean.url);
        values.put("create_time", bean.create_time);
        values.put("status", bean.status);
        DbHelper.insert(context, table, values);
    }

    /**
     * The table given must have at least the url, eventId, bid and params columns; the heartbeat
     * table has exactly these plus id.
     */
    public static void saveEvent(Context context, OffLineHbBean bean, String table) {
        ContentValues values = new ContentValues();
        values.put("url", bean.url);
        values.put("eventId", bean.eventId);
        values.put("bid", bean.bid);
        values.put("params", bean.params);
        DbHelper.insert(context, table, values);
    }
}
