/*
 * Sends a click report to the click address under the click event id, using BaseReporter's
 * parameter building and its online or offline path.
 */
package com.cyvenor.data.aphone.core.reporter;

import android.content.Context;

import com.cyvenor.data.aphone.core.constants.EventContants.EventType;
import com.cyvenor.data.aphone.core.constants.UrlContants;

import java.util.HashMap;

/**
 * 点击上报
 */
public class ClickReporter extends BaseReporter {

    public void report(Context context, HashMap<String, String> params) {
        send(context, UrlContants.clickUrl, EventType.EVENT_CLICK.getEventId(), buildParams(context, params));
    }
}
