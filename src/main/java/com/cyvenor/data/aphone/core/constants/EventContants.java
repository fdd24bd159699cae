/*
 * Maps each kind of report to the event id string that the reporters send.
 */
package com.cyvenor.data.aphone.core.constants;

/**
 * 上报事件
 */
public class EventContants {

    /**
     * A constant's id is also written to both bid and eventId when a report is stored, so changing
     * an id changes which stored rows a query by eventId matches.
     */
    public enum EventType {
        EVENT_APPLS("appls"),
        EVENT_PHONEWIFI("phonewifi"),
        EVENT_OFLHB("oflhb"),
        EVENT_PV("pv"),
        EVENT_VV("vv"),
        EVENT_NEW_SESSION("session"),
        EVENT_ERR("err"),
        EVENT_END("end"),
        EVENT_BUFFER("buffer"),
        EVENT_HEARTBEAT("hb"),
        EVENT_DRM("drm"),
        EVENT_CRASH("crash"),
        EVENT_CLICK("click");

        private final String eventId;

        EventType(String eventId) {
            this.eventId = eventId;
        }

        public String getEventId() {
            return eventId;
        }
    }
}
