/*
 * Reads the active network from ConnectivityManager to tell whether a request can go out now and
 * which network type is in use.
 */
package com.cyvenor.data.aphone.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {

    /**
     * 当前网络类型，即ConnectivityManager.TYPE_*的值，如WIFI为1、MOBILE为0；无网络或无context时为空串
     */
    public static String getNetType(Context context) {
        // A null context, a missing service or no active network gives the empty string.
        NetworkInfo info = getActiveNetwork(context);
        return info == null ? "" : String.valueOf(info.getType());
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // An active network that is still connecting counts as unavailable, so BaseReporter.send
        // stores the report instead of posting it.
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
