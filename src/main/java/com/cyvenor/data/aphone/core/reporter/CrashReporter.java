/*
 * Sends a native crash report to the crash address under the crash event id, using BaseReporter's
 * parameter building and its online or offline path.
 */
package com.cyvenor.data.aphone.core.reporter;

import android.content.Context;

import com.cyvenor.data.aphone.core.constants.EventContants.EventType;
import com.cyvenor.data.aphone.core.constants.UrlContants;

import java.util.HashMap;

/**
 * SO崩溃上报
 */
public class CrashReporter extends BaseReporter {

    public void report(Context context, HashMap<String, String> params) {
        send(context, UrlContants.crashUrl, EventType.EVENT_CRASH.getEventId(), buildParams(context, params));
    }
}
