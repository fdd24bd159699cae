/*
 * On a connectivity broadcast, sends again the report events that were stored in the local
 * database. Rows from the pending table and then the offline table are grouped by bid and event
 * id. POST groups are merged into one array body, and GET rows are sent one by one, on a new
 * cached thread pool for each table. Offline heartbeat rows are then posted on the AsyncTask pool,
 * at most 101 in a pass. After submitting, each pass clears its table up to the last row read
 * without waiting for the requests; a failed send writes its rows back through EventStore.
 */
package com.cyvenor.data.aphone.core.receiver;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.cyvenor.data.aphone.upload.ReportClient;
import com.cyvenor.data.aphone.core.bean.EventBean;
import com.cyvenor.data.aphone.core.bean.OffLineHbBean;
import com.cyvenor.data.aphone.core.db.DbHelper;
import com.cyvenor.data.aphone.core.db.DbTables;
import com.cyvenor.data.aphone.core.manager.AppSwitchManager;
import com.cyvenor.data.aphone.core.manager.AppSwitchSetter;
import com.cyvenor.data.aphone.core.util.EventStore;
import com.cyvenor.data.aphone.core.util.LogUtil;
import com.cyvenor.data.aphone.core.util.NetUtil;
import com.cyvenor.data.aphone.core.util.ParamParser;
import com.cyvenor.data.aphone.core.util.StringUtil;
import com.cyvenor.data.aphone.upload.response.HttpResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 网络状态广播
 */
public class NetStatusReceiver extends BroadcastReceiver {

    private static final String TAG = NetStatusReceiver.class.getSimpleName();
    /**
     * These fields are replaced on every submitPendingEvents call; countRemainingTasks reads
     * futures, so it is valid only after that call has filled it.
     */
    private ExecutorService executor;
    private List<Callable<Boolean>> callables;
    private List<Future<Boolean>> futures;
    /**
     * Number of tasks submitted by the latest submitPendingEvents call.
     */
    private int totalTasks;

    @Override
    public void onReceive(Context context, Intent intent) {
        //网络状态发生变化--重新跟踪主动上报标志
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // With no active network, or with neither a mobile nor a wifi network, nothing is sent.
        if (manager.getActiveNetworkInfo() == null) {
            return;
        }
        if (wifiInfo == null && mobileInfo == null) {
            return;
        }
        //网络状态变化回调时先触发一次数据上报
        reportPendingEvents(context);

        LogUtil.debug("big_data_sdk", "##################### NetStatusBroadcastReceiver onReceive isWifi:" + AppSwitchSetter.reportEnabled);
        // With reporting enabled and not paused, the flag is written back through the setter and
        // offline heartbeats are posted again, after the pass already made inside
        // reportPendingEvents.
        if (AppSwitchSetter.reportEnabled && !AppSwitchManager.paused) {
            AppSwitchSetter.getInstance(context).setReportEnabled(AppSwitchSetter.reportEnabled);
            reportOfflineHeartbeats(context);
            LogUtil.debug("big_data_sdk", "##################### NetStatusBroadcastReceiver offlineHbDataReporter() if");
        }
    }

    /**
     * 上报待处理数据
     *
     * @param context 上下文
     */
    private void reportPendingEvents(final Context context) {
        if (!NetUtil.isNetworkAvailable(context)) {
            return;
        }
        //获取等待队列数据
        List<EventBean> eventBeans;
        // The pending table is handled first, then the offline table, and offline heartbeats last.
        eventBeans = DbHelper.queryAllEvents(context, DbTables.PENDING_TABLE);
        submitPendingEvents(context, eventBeans, DbTables.PENDING_TABLE);

        eventBeans = DbHelper.queryAllEvents(context, DbTables.OFFLINE_TABLE);
        submitPendingEvents(context, eventBeans, DbTables.OFFLINE_TABLE);

        reportOfflineHeartbeats(context);
    }

    private void submitPendingEvents(final Context context, final List<EventBean> eventBeans, final String tableName) {
        // A new cached pool is made for each table, and it creates threads as needed, one for each
        // task waiting at once.
        executor = Executors.newCachedThreadPool();
        callables = new ArrayList<Callable<Boolean>>();
        //遍历合并重复对象数据
        EventBean event = new EventBean();
        EventBean nextEvent = new EventBean();
        // The skip below depends on rows with the same bid being next to each other in the list.
        // Only the last row of each run of equal bids reaches the query, and the query fetches the
        // whole group.
        for (int i = 0; i < eventBeans.size(); i++) {
            event = eventBeans.get(i);
            if (i + 1 < eventBeans.size()) {
                nextEvent = eventBeans.get(i + 1);
            } else {
                // The last event has no next row, so it is compared with a new EventBean.
                nextEvent = new EventBean();
            }

            //重复event不进行重复上报
            if (!StringUtil.isEmpty(event.bid) && !StringUtil.isEmpty(nextEvent.bid) && event.bid.equals(nextEvent.bid)) {
                continue;
            }

            //查询重复数据
            final List<EventBean> sameEvents = DbHelper.queryEvents(context, tableName, event.bid, event.eventId);
            final StringBuffer paramsBuffer = new StringBuffer();
            if (sameEvents != null && sameEvents.size() > 0 && sameEvents.get(0).method.equals("POST")) {
                //处理重复数据
                if (sameEvents.size() > 1) {
                    paramsBuffer.append("[");
                    for (EventBean sameEvent : sameEvents) {
                        String params = sameEvent.params;
                        //重报失败后存入的已是合并数组，只去掉外层括号
                        if (params.startsWith("[") && params.endsWith("]")) {
                            params = params.substring(1, params.length() - 1);
                        }
                        paramsBuffer.append(params).append(",");
                    }
                    paramsBuffer.append("]");
                    int lastComma = paramsBuffer.lastIndexOf(",");
                    paramsBuffer.replace(lastComma, lastComma + 1, "");
                } else {
                    // A single row is sent with its params unchanged and not wrapped in brackets.
                    paramsBuffer.append(sameEvents.get(0).params);
                }

                Callable<Boolean> callable = new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        // The URL, event id and bid are taken from the first row of the group; the
                        // body carries all of its rows.
                        HttpResponse response = new ReportClient().postBody(sameEvents.get(0).url, sameEvents.get(0).eventId, sameEvents.get(0).bid, paramsBuffer.toString());
                        if (response.statusCode == 200) {
                            return true;
                        } else {
                            //无响应时postBody不入库，放回原表等待下次重报
                            if (response.statusCode == 0) {
                                for (EventBean sameEvent : sameEvents) {
                                    EventStore.saveEvent(context, sameEvent, tableName);
                                }
                            }
                            return false;
                        }
                    }
                };
                callables.add(callable);
            } else if (sameEvents != null && sameEvents.size() > 0 && sameEvents.get(0).method.equals("GET")) {
                // Each GET row becomes its own task and request, with its params passed through
                // ParamParser.parse.
                for (EventBean sameEvent : sameEvents) {
                    Callable<Boolean> callable = new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            if (new ReportClient().requestGet(sameEvent.url, sameEvent.eventId, sameEvent.bid, ParamParser.parse(sameEvent.params)).statusCode == 200) {
                                return true;
                            } else {
                                //GET失败不入库，放回原表等待下次重报
                                EventStore.saveEvent(context, sameEvent, tableName);
                                return false;
                            }
                        }
                    };
                    callables.add(callable);
                }
            }
        }

        //提交代理任务事件并删除已提交的事件，失败的事件重新入库
        futures = new ArrayList<Future<Boolean>>();
        for (Callable<Boolean> task : callables) {
            futures.add(executor.submit(task));
        }

        // The futures are polled once, right after submission, so remainingTasks also counts tasks
        // still running at that moment; the number is used only for the log.
        totalTasks = futures.size();
        int remainingTasks = countRemainingTasks();

        LogUtil.debug("big_data_sdk", "################### 数据库表： " + tableName + "  总任务数:" + totalTasks + "   剩余任务数:" + remainingTasks + " 完成任务数:" + (totalTasks - remainingTasks));
        if (totalTasks > 0) {
            LogUtil.debug("big_data_sdk", "##################### 删除已提交数据 数据库表： " + tableName);
            // totalTasks > 0 means at least one event produced a task, so eventBeans is not empty
            // and its last row exists. The table is cleared up to that row's id while the tasks
            // may still be running.
            DbHelper.clearTable(context, tableName, eventBeans.get(eventBeans.size() - 1).id, false);
        }
    }

    /**
     * 获取代理任务剩余待执行数量
     *
     * @return 任务数量
     */
    private int countRemainingTasks() {
        // Finished futures that returned true are removed; unfinished ones, and those that
        // returned false or threw, stay, so the remaining size counts all of them.
        Iterator<Future<Boolean>> iterator = futures.iterator();
        while (iterator.hasNext()) {
            Future<Boolean> future = iterator.next();
            if (future.isDone()) {
                try {
                    Boolean flag = future.get();
                    if (flag) {
                        iterator.remove();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return futures.size();
    }

    /**
     * 上报离线心跳数据
     */
    @TargetApi(11)
    private void reportOfflineHeartbeats(final Context context) {
        // Any exception in this pass, from the query, submission or polling, is caught and
        // ignored, so it never reaches onReceive.
        try {
            // AsyncTask's shared pool is a ThreadPoolExecutor, which is why it can be cast to
            // ExecutorService.
            ExecutorService executor = (ExecutorService) AsyncTask.THREAD_POOL_EXECUTOR;
            List<Callable<Boolean>> callables = new ArrayList<Callable<Boolean>>();
            final List<OffLineHbBean> heartbeats = DbHelper.queryOfflineHeartbeats(context, DbTables.OFLHB_TABLE, null, null);
            for (int i = 0; i < heartbeats.size(); i++) {
                final int index = i;
                // Indexes 0 to 100 are taken, so a pass sends at most 101 heartbeats. With 250
                // rows, 101 tasks are made and the table is cleared up to the id of row 100.
                if (index > 100) {
                    break;
                }
                Callable<Boolean> callable = new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        // Each task reads its row through the captured index from the list fetched
                        // above.
                        HttpResponse response = new ReportClient().postBody(heartbeats.get(index).url, heartbeats.get(index).eventId, heartbeats.get(index).bid, heartbeats.get(index).params);
                        if (response.statusCode == 200) {
                            return true;
                        } else {
                            //无响应时postBody不入库，放回离线心跳表等待下次重报
                            if (response.statusCode == 0) {
                                EventStore.saveEvent(context, heartbeats.get(index), DbTables.OFLHB_TABLE);
                            }
                            return false;
                        }
                    }
                };
                callables.add(callable);
            }
            List<Future<Boolean>> futures = new ArrayList<Future<Boolean>>();
            for (Callable<Boolean> task : callables) {
                futures.add(executor.submit(task));
            }

            // This is the same single poll as countRemainingTasks, done on local lists; the counts
            // are used only for the log.
            int totalTasks = futures.size();
            Iterator<Future<Boolean>> iterator = futures.iterator();
            while (iterator.hasNext()) {
                Future<Boolean> future = iterator.next();
                if (future.isDone()) {
                    try {
                        Boolean flag = future.get();
                        if (flag) {
                            iterator.remove();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            int remainingTasks = futures.size();
            LogUtil.debug("big_data_sdk", "################### 离线数据库表： " + DbTables.OFLHB_TABLE + "  离线总任务数:" + totalTasks + "   离线剩余任务数:" + remainingTasks + " 离线完成任务数:" + (totalTasks - remainingTasks));
            if (totalTasks > 0) {
                LogUtil.debug("big_data_sdk", "##################### 删除已提交数据 离线数据库表： " + DbTables.OFLHB_TABLE);
                // totalTasks equals the number of tasks made, so totalTasks - 1 is the index of
                // the last heartbeat sent; this call passes true where the event tables pass
                // false.
                DbHelper.clearTable(context, DbTables.OFLHB_TABLE, heartbeats.get(totalTasks - 1).id, true);
            }
        } catch (Exception e) {
        }
    }
}
