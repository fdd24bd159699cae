/*
 * Names the keys and values of the player's broadcast parameters, grouped as common keys, act
 * values, buffer keys and video types.
 */
package com.cyvenor.data.aphone.core.constants;

/**
 * 播放器上报参数的键和值
 */
public class KeysContants {

    /**
     * Keys the player sends with its events; the receiver tests send act, video_type,
     * video_session and resolution_change under exactly these names.
     */
    public enum PlayerCommonParams {
        ACT("act"), VIDEO_TYPE("video_type"), VIDEO_SESSION("video_session"), RESOLUTION_CHANGE("resolution_change");

        private final String value;

        PlayerCommonParams(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Values of the act key, one per player event; they are compared as exact strings against the
     * broadcast's act.
     */
    public enum PlayerAct {
        PV("pv"), VV("vv"), ERR("err"), END("end"), BUFFER("buffer"), SEEK("seek"), HEARTBEAT("hb");

        private final String value;

        PlayerAct(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The tests expect buffer events to be reported only for buffer_type 1.
     */
    public enum PlayerBufferParams {
        BUFFER_TYPE("buffer_type");

        private final String value;

        PlayerBufferParams(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The receiver tests expect buffer reports only when video_type is vod; a buffer event on live
     * video is dropped.
     */
    public enum PlayerVideoType {
        ON_DEMAND("vod");

        private final String value;

        PlayerVideoType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
