/*
 * Receives broadcast intents for player, DRM, native crash and click events, each carrying a
 * HashMap of string parameters, and passes the map to the matching reporter. Player events are
 * split by their act value. The on-demand vv, buffer, heartbeat and end acts share the counters on
 * this instance and the current session held by SessionTracker. A vv with a new session records
 * that session, and heartbeats are counted only while it stays current. An end heartbeat with no
 * resolution change reports the last point and resets all three counters, so the counters cover
 * one playback session.
 */
package com.cyvenor.data.aphone.core.receiver;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.cyvenor.data.aphone.core.reporter.ClickReporter;
import com.cyvenor.data.aphone.core.reporter.CrashReporter;
import com.cyvenor.data.aphone.core.reporter.DrmReporter;
import com.cyvenor.data.aphone.core.reporter.PlayerReporter;
import com.cyvenor.data.aphone.core.constants.KeysContants;
import com.cyvenor.data.aphone.core.manager.SessionTracker;
import com.cyvenor.data.aphone.core.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 接受自定义拦截事件
 */
public class EventReceiver extends BroadcastReceiver {

    private static final String TAG = EventReceiver.class.getSimpleName();
    /**
     * Counts heartbeat acts seen for the current on-demand session; handleHeartbeat sends a report
     * only at certain counts.
     */
    private int heartbeatCount;//心跳点计数
    /**
     * Sequence number sent with each reported buffer; it starts at 0 and grows only after a type
     * "1" on-demand buffer is reported.
     */
    private int bufferCount;//缓冲序号
    /**
     * Sequence number shared by all heartbeat reports, the end heartbeat included, and reset with
     * the other counters when playback ends.
     */
    private int heartbeatIndex;//心跳序号

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each action reads its map from its own extra key; actions not listed here are ignored.
        String action = intent.getAction();
        if (action.equals("mgtv.player.action.PLAYER_REPORT_EVENT")) {
            // The extra is cast to HashMap without a check; a null extra reaches the handler, and
            // every handler skips a null map.
            HashMap<String, String> params = (HashMap<String, String>) intent.getSerializableExtra("EXTRA_REPORT_PARAMS");
            handlePlayerEvent(params, context);
        } else if (action.equals("com.cyvenor.bigdata.action.DRM_EVENT")) {
            HashMap<String, String> params = (HashMap<String, String>) intent.getSerializableExtra("EVENT_DRM_PARAMS");
            handleDrm(params, context);
        } else if (action.equals("com.cyvenor.bigdata.action.SO_CRASH_EVENT")) {
            HashMap<String, String> params = (HashMap<String, String>) intent.getSerializableExtra("EVENT_SO_CRASH_PARAMS");
            handleSoCrash(params, context);
        } else if (action.equals("com.cyvenor.bigdata.action.CLICK_EVENT")) {
            HashMap<String, String> params = (HashMap<String, String>) intent.getSerializableExtra("EVENT_CLICK_PARAMS");
            handleClick(params, context);
        }
    }

    /**
     * 统计播放器数据
     */
    @TargetApi(9)
    private void handlePlayerEvent(final HashMap<String, String> params, final Context context) {
        if (params != null) {
            // Only the act key is looked for; its value picks the branch, and the whole map is
            // passed on.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (KeysContants.PlayerCommonParams.ACT.getValue().equals(entry.getKey())) {
                    if (!entry.getValue().isEmpty()) {
                        LogUtil.debug("big_data_sdk", "Player ##################### act = " + entry.getValue() + " ##################### params: " + params);
                    }
                    if (KeysContants.PlayerAct.PV.getValue().equals(entry.getValue())) {
                        // new Handler() binds to the looper of the calling thread, which for
                        // onReceive is the main thread, so the delayed report runs there 100 ms
                        // later.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new PlayerReporter().reportPv(context, params);
                            }
                        }, 100);
                    } else if (KeysContants.PlayerAct.VV.getValue().equals(entry.getValue())) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new PlayerReporter().reportVv(context, params);
                            }
                        }, 200);
                        // handleVideoView runs at once, so a new-session report goes out before
                        // the vv report that is delayed by 200 ms.
                        handleVideoView(params, context);
                    } else if (KeysContants.PlayerAct.ERR.getValue().equals(entry.getValue())) {
                        new PlayerReporter().reportError(context, params);
                    } else if (KeysContants.PlayerAct.END.getValue().equals(entry.getValue())) {
                        new PlayerReporter().reportEnd(context, params);
                        // The end report is sent at once, and the end heartbeat 200 ms later, so
                        // the end heartbeat always follows reportEnd.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handleEndHeartbeat(params, context);
                            }
                        }, 200);
                    } else if (KeysContants.PlayerAct.BUFFER.getValue().equals(entry.getValue())) {
                        // The current bufferCount is passed as text before it is incremented, so
                        // the first reported buffer of a session carries "0".
                        handleBuffer(params, context, bufferCount + "");
                    } else if (KeysContants.PlayerAct.SEEK.getValue().equals(entry.getValue())) {
                        //seek事件不处理
                    } else if (KeysContants.PlayerAct.HEARTBEAT.getValue().equals(entry.getValue())) {
                        handleHeartbeat(params, context);
                    }
                }
            }
        }
    }

    /**
     * vv事件，点播新会话时上报
     */
    private void handleVideoView(HashMap<String, String> params, Context context) {
        String vtp = "";
        String session = "";
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Keys are matched against the lowercased enum name, so VIDEO_TYPE matches the key
                // "video_type"; a missing key leaves vtp empty.
                if (KeysContants.PlayerCommonParams.VIDEO_TYPE.name().toLowerCase().equals(entry.getKey())) {
                    vtp = entry.getValue();
                    break;
                }
            }

            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (KeysContants.PlayerCommonParams.VIDEO_SESSION.name().toLowerCase().equals(entry.getKey())) {
                    session = entry.getValue();
                    break;
                }
            }
            LogUtil.debug("big_data_sdk", "#############################>>>>>>>>>>>>> vv ##################### vtp: " + vtp + "  video_session:" + session);
        }
        // Only on-demand playback is tracked; an empty or different video type returns here.
        if (!KeysContants.PlayerVideoType.ON_DEMAND.getValue().equals(vtp)) {
            return;
        } else {
            // A session that differs from the one held by SessionTracker counts as new: it is
            // reported once and then becomes current, so a later vv with the same session reports
            // nothing here.
            if (!session.equals(SessionTracker.getInstance().currentSession)) {
                new PlayerReporter().reportNewSession(context, params);
                SessionTracker.getInstance().currentSession = session;
            }
        }
    }

    /**
     * 处理DRM上报
     */
    private void handleDrm(HashMap<String, String> params, Context context) {
        if (params != null) {
            LogUtil.debug("big_data_sdk", "DRM #####################  act = drm ##################### params: " + params);
            new DrmReporter().report(context, params);
        }
    }

    /**
     * 缓冲
     */
    private void handleBuffer(HashMap<String, String> params, Context context, String buffer) {
        String vtp = "";
        String bufferType = "";
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (KeysContants.PlayerCommonParams.VIDEO_TYPE.name().toLowerCase().equals(entry.getKey())) {
                    vtp = entry.getValue();
                    break;
                }
            }
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A map holds the key at most once, so bufferType ends as its value or stays
                // empty; the scan stops early once it has read "1".
                if (KeysContants.PlayerBufferParams.BUFFER_TYPE.name().toLowerCase().equals(entry.getKey())) {
                    bufferType = entry.getValue();
                }
                if ("1".equals(bufferType)) {
                    break;
                }
            }
            LogUtil.debug("big_data_sdk", "#############################>>>>>>>>>>>>> buffer ##################### buffer_type: " + bufferType + "  vtp: " + vtp);
        } else {
            return;
        }
        if (!KeysContants.PlayerVideoType.ON_DEMAND.getValue().equals(vtp)) {
            return;
        }
        // Only buffer type "1" is reported and counted; other types are only logged.
        if ("1".equals(bufferType)) {
            new PlayerReporter().reportBuffer(context, params, buffer);
            bufferCount++;
        }
    }

    /**
     * 播放过程心跳点
     */
    private void handleHeartbeat(HashMap<String, String> params, Context context) {
        String vtp = "";
        String session = "";
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (KeysContants.PlayerCommonParams.VIDEO_TYPE.name().toLowerCase().equals(entry.getKey())) {
                    vtp = entry.getValue();
                    break;
                }
            }
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (KeysContants.PlayerCommonParams.VIDEO_SESSION.name().toLowerCase().equals(entry.getKey())) {
                    session = entry.getValue();
                    break;
                }
            }
        }

        // Heartbeats are counted only for on-demand playback of the session set by the last
        // new-session vv; all others return without counting.
        if (KeysContants.PlayerVideoType.ON_DEMAND.getValue().equals(vtp) && session.equals(SessionTracker.getInstance().currentSession)) {
            heartbeatCount++;
        } else {
            return;
        }
        LogUtil.debug("big_data_sdk", "#############################>>>>>>>>>>>>> hb ##################### vtp: " + vtp + "  video_session:" + session + "   hb_number: " + heartbeatCount);
        // Reports go out at counts 15, 45 and 60 with types 3, 4 and 5, then every 120 beats. At
        // 180, (180 - 60) % 120 is 0 and type 6 is sent, and again at 300, 420 and so on. Counts
        // below 60 give a nonzero remainder, so nothing is sent between the fixed points.
        if (heartbeatCount == 15) {
            new PlayerReporter().reportHeartbeat(context, params, "3", heartbeatIndex + "");
            heartbeatIndex++;
        } else if (heartbeatCount == 45) {
            new PlayerReporter().reportHeartbeat(context, params, "4", heartbeatIndex + "");
            heartbeatIndex++;
        } else if (heartbeatCount == 60) {
            new PlayerReporter().reportHeartbeat(context, params, "5", heartbeatIndex + "");
            heartbeatIndex++;
        } else if ((heartbeatCount - 60) % 120 == 0) {
            new PlayerReporter().reportHeartbeat(context, params, "6", heartbeatIndex + "");
            heartbeatIndex++;
        }
    }

    /**
     * 播放结束心跳点
     */
    private void handleEndHeartbeat(HashMap<String, String> params, Context context) {
        String vtp = "";
        String session = "";
        String resolutionChange = "";
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (KeysContants.PlayerCommonParams.VIDEO_TYPE.name().toLowerCase().equals(entry.getKey())) {
                    vtp = entry.getValue();
                    break;
                }
            }
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (KeysContants.PlayerCommonParams.VIDEO_SESSION.name().toLowerCase().equals(entry.getKey())) {
                    session = entry.getValue();
                    break;
                }
            }
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // RESOLUTION_CHANGE matches the key "resolution_change"; if it is missing,
                // resolutionChange stays empty and the end heartbeat below is not sent.
                if (KeysContants.PlayerCommonParams.RESOLUTION_CHANGE.name().toLowerCase().equals(entry.getKey())) {
                    resolutionChange = entry.getValue();
                    break;
                }
            }
            LogUtil.debug("big_data_sdk", "#############################>>>>>>>>>>>>> endhb ##################### vtp: " + vtp + "  video_session:" + session);
        }

        if (!KeysContants.PlayerVideoType.ON_DEMAND.getValue().equals(vtp)) {
            return;
        }

        // The type 2 end heartbeat is sent only for the current session and only when
        // resolution_change is "0"; otherwise nothing is reported and the counters keep running.
        if (session.equals(SessionTracker.getInstance().currentSession) && "0".equals(resolutionChange)) {
            new PlayerReporter().reportHeartbeat(context, params, "2", heartbeatIndex + "");
            heartbeatIndex++;
            SessionTracker.getInstance().currentSession = session;

            // Resetting after the report means the next session counts heartbeats and numbers its
            // buffers and heartbeats from 0 again.
            heartbeatCount = 0;
            bufferCount = 0;
            heartbeatIndex = 0;
        }
    }

    /**
     * 处理SO崩溃上报
     */
    private void handleSoCrash(HashMap<String, String> params, Context context) {
        if (params != null) {
            LogUtil.debug("big_data_sdk", "SO Crash #####################  act = crash ##################### params: " + params);
            // As with DRM and click, the whole map is forwarded unchanged, and a null map is
            // dropped without a report.
            new CrashReporter().report(context, params);
        }
    }

    /**
     * 处理Click事件上报
     */
    private void handleClick(HashMap<String, String> params, Context context) {
        if (params != null) {
            LogUtil.debug("big_data_sdk", "Click #####################  act = click ##################### params: " + params);
            new ClickReporter().report(context, params);
        }
    }

}
