/*
 * Sends a DRM report to the DRM address under the DRM event id, using BaseReporter's parameter
 * building and its online or offline path.
 */
package com.cyvenor.data.aphone.core.reporter;

import android.content.Context;

import com.cyvenor.data.aphone.core.constants.EventContants.EventType;
import com.cyvenor.data.aphone.core.constants.UrlContants;

import java.util.HashMap;

/**
 * DRM上报
 */
public class DrmReporter extends BaseReporter {

    public void report(Context context, HashMap<String, String> params) {
        send(context, UrlContants.drmUrl, EventType.EVENT_DRM.getEventId(), buildParams(context, params));
    }
}
