package com.eq4096.up.core;

/**
 * The reply object that a caller passes to IPlugin.exec; plugins answer through callback(reply, ...).
 */
public abstract class service_callback {
    /**
     * @param result reply JSON text
     * @param ret    0 on success, negative on failure
     */
    public abstract void callback(String result, int ret);

    /**
     * Hands the reply to the reply object that the caller gave exec.
     */
    public static void callback(Object reply, String result, int ret) {
        ((service_callback) reply).callback(result, ret);
    }
}
