package com.hunantv.imgo.global;

/**
 * Stand-in for the host app's UserState, which this SDK can't have: no user is logged in.
 */
public class UserState {

    public static String getState() {
        return "-1";
    }
}
