/*
 * Holds the current session string in one process-wide instance.
 */
package com.cyvenor.data.aphone.core.manager;

/**
 * 记录当前点播会话
 */
public class SessionTracker {

    private static volatile SessionTracker instance;
    public String currentSession;

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the lock ensures only one thread creates it.
     */
    public static SessionTracker getInstance() {
        if (instance == null) {
            synchronized (SessionTracker.class) {
                if (instance == null) {
                    instance = new SessionTracker();
                }
            }
        }
        return instance;
    }
}
