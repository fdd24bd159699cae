/*
 * Shared sending path for the reporters. buildParams copies the caller's map, removes excluded
 * keys and adds the common parameters. send then posts the result on a background thread or, when
 * no network is connected, stores it as a JSON row in the offline table. post skips the network
 * check; heartbeats use it directly because they have their own offline table.
 */
package com.cyvenor.data.aphone.core.reporter;

import android.content.Context;
import android.os.AsyncTask;

import com.cyvenor.data.aphone.core.bean.EventBean;
import com.cyvenor.data.aphone.core.db.DbTables;
import com.cyvenor.data.aphone.core.util.EventStore;
import com.cyvenor.data.aphone.core.util.LogUtil;
import com.cyvenor.data.aphone.core.util.NetUtil;
import com.cyvenor.data.aphone.core.util.TimeUtils;
import com.cyvenor.data.aphone.upload.ReportClient;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * 上报：事件参数去掉排除项并加上公共参数，有网络时异步POST，无网络时入库等待网络恢复
 */
class BaseReporter {

    HashMap<String, String> buildParams(Context context, HashMap<String, String> eventParams) {
        // getInstance with this context runs before the static removeExcludedParams and
        // buildCommonParams calls below.
        ReportClient.getInstance(context);
        // Copies the map, so removing excluded keys never changes the caller's map.
        HashMap<String, String> params = new HashMap<String, String>(eventParams);
        ReportClient.removeExcludedParams(params);
        // Common parameters are added last, so a common key that matches an event key replaces the
        // event's value.
        params.putAll(ReportClient.buildCommonParams());
        return params;
    }

    void send(Context context, final String url, final String eventId, final HashMap<String, String> params) {
        if (!NetUtil.isNetworkAvailable(context)) {
            EventBean bean = new EventBean();
            // bid and eventId both get the event id, so stored rows can be filtered by either.
            bean.bid = eventId;
            bean.eventId = eventId;
            bean.method = "POST";
            // The final parameters are stored as one JSON object string.
            bean.params = new JSONObject(params).toString();
            bean.url = url;
            bean.create_time = TimeUtils.formatDate(System.currentTimeMillis());
            EventStore.saveEvent(context, bean, DbTables.OFFLINE_TABLE);
        } else {
            post(context, url, eventId, params);
        }
    }

    /**
     * 异步POST，不检查网络
     */
    void post(Context context, final String url, final String eventId, final HashMap<String, String> params) {
        final ReportClient client = ReportClient.getInstance(context);
        // Runs on the shared AsyncTask pool, so the network call does not block the thread that
        // called send or post.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    client.sendRequest(url, eventId, eventId, "POST", params);
                } catch (UnsupportedEncodingException e) {
                    LogUtil.debug("big_data_sdk", "####################  report  catch: " + e.toString());
                }
            }
        });
    }
}
