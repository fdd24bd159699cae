/*
 * Starts the reporting SDK in one call. It first creates the report client with the caller's
 * context. It then registers, on the application context, one receiver for the player, DRM, crash
 * and click broadcast actions and another for connectivity changes. Each further call registers
 * another pair of receivers.
 */
package com.cyvenor.data.aphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.cyvenor.data.aphone.core.receiver.EventReceiver;
import com.cyvenor.data.aphone.core.receiver.NetStatusReceiver;
import com.cyvenor.data.aphone.upload.ReportClient;

/**
 * SDK入口：宿主应用启动时调用一次init
 */
public class BigDataSdk {

    public static void init(Context context) {
        // getInstance runs before any receiver is registered, so it happens before any broadcast
        // can be handled.
        ReportClient.getInstance(context);
        // Receivers are registered on the application context so they stay registered after the
        // calling activity or service ends.
        Context appContext = context.getApplicationContext();
        IntentFilter events = new IntentFilter();
        events.addAction("mgtv.player.action.PLAYER_REPORT_EVENT");
        events.addAction("com.cyvenor.bigdata.action.DRM_EVENT");
        events.addAction("com.cyvenor.bigdata.action.SO_CRASH_EVENT");
        events.addAction("com.cyvenor.bigdata.action.CLICK_EVENT");
        register(appContext, new EventReceiver(), events);
        register(appContext, new NetStatusReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 this overload takes a flag that says whether other apps may deliver to the
        // receiver; EXPORTED accepts their broadcasts.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
