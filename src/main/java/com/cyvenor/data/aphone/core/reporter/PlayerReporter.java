/*
 * Sends player events to the player address. pv, vv, session, err and end go through the shared
 * report path and differ only in their event id. Buffer and heartbeat reports add their own index
 * keys after the common parameters. When offline, a heartbeat goes to the heartbeat table instead
 * of the offline event table.
 */
package com.cyvenor.data.aphone.core.reporter;

import android.content.Context;

import com.cyvenor.data.aphone.core.bean.OffLineHbBean;
import com.cyvenor.data.aphone.core.constants.EventContants.EventType;
import com.cyvenor.data.aphone.core.constants.UrlContants;
import com.cyvenor.data.aphone.core.db.DbTables;
import com.cyvenor.data.aphone.core.util.EventStore;
import com.cyvenor.data.aphone.core.util.NetUtil;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 播放器上报
 */
public class PlayerReporter extends BaseReporter {

    public void reportPv(Context context, HashMap<String, String> params) {
        report(context, params, EventType.EVENT_PV);
    }

    public void reportVv(Context context, HashMap<String, String> params) {
        report(context, params, EventType.EVENT_VV);
    }

    public void reportNewSession(Context context, HashMap<String, String> params) {
        report(context, params, EventType.EVENT_NEW_SESSION);
    }

    public void reportError(Context context, HashMap<String, String> params) {
        report(context, params, EventType.EVENT_ERR);
    }

    public void reportEnd(Context context, HashMap<String, String> params) {
        report(context, params, EventType.EVENT_END);
    }

    public void reportBuffer(Context context, HashMap<String, String> params, String bufferIndex) {
        HashMap<String, String> reportParams = buildParams(context, params);
        // Added after buildParams, so the index survives the exclusion step and replaces any
        // buffer_index the caller passed; in the tests the first two vod type-1 buffers carry 0
        // and 1.
        reportParams.put("buffer_index", bufferIndex);
        send(context, UrlContants.playerUrl, EventType.EVENT_BUFFER.getEventId(), reportParams);
    }

    /**
     * 心跳，无网络时存入离线心跳表
     */
    public void reportHeartbeat(Context context, HashMap<String, String> params, String type, String index) {
        HashMap<String, String> reportParams = buildParams(context, params);
        // These are added last for the same reason; the tests expect the 15th heartbeat of a
        // session to post hb_type 3 with hb_index 0.
        reportParams.put("hb_type", type);
        reportParams.put("hb_index", index);
        String eventId = EventType.EVENT_HEARTBEAT.getEventId();
        // Checked here rather than through send, because the offline copy belongs in the heartbeat
        // table.
        if (NetUtil.isNetworkAvailable(context)) {
            post(context, UrlContants.playerUrl, eventId, reportParams);
        } else {
            OffLineHbBean bean = new OffLineHbBean();
            bean.url = UrlContants.playerUrl;
            bean.eventId = eventId;
            bean.bid = eventId;
            bean.params = new JSONObject(reportParams).toString();
            // Only the URL, the ids and the body are kept for a heartbeat, with no create_time or
            // status.
            EventStore.saveEvent(context, bean, DbTables.OFLHB_TABLE);
        }
    }

    /**
     * Shared by the five plain events, where the EventType supplies the id; for example, reportEnd
     * sends the id end to playerUrl.
     */
    private void report(Context context, HashMap<String, String> params, EventType type) {
        send(context, UrlContants.playerUrl, type.getEventId(), buildParams(context, params));
    }
}
