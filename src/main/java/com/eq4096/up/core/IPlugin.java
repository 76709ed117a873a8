/*
 * Defines what a host calls on a plugin: getInfo describes it, and exec and each lifecycle hook
 * take JSON text plus a reply object.
 */
package com.eq4096.up.core;

/**
 * Plugin contract called by the host. src is JSON text; reply is the caller's service_callback.
 */
public interface IPlugin {
    String getInfo();

    void exec(String src, Object reply);

    void onResume(String src, Object reply);

    void onPause(String src, Object reply);

    void onDestroy(String src, Object reply);

    void onNewIntent(String src, Object reply);

    void onActivityResult(String src, Object reply);
}
