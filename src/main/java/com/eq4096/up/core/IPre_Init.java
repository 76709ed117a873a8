/*
 * Base for SDK start-up code: a subclass implements init and reads the shared static JSON configs,
 * and out forwards log text to debug.out.
 */
package com.eq4096.up.core;

import android.app.Application;

import com.eq4096.up.debug.debug;

import org.json.JSONObject;

/**
 * SDK start-up run by the host with the application context. The host fills the configs before
 * init is called; until then they are empty.
 */
public abstract class IPre_Init {
    public static JSONObject global_config = new JSONObject();
    public static JSONObject offline_config = new JSONObject();

    public abstract void init(Application cxt);

    public void out(String s) {
        debug.out(s);
    }
}
