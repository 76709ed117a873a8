package com.eq4096.up.core;

import org.json.JSONObject;

/**
 * Service settings that the host fills before it creates the plugins.
 */
public class service {
    /** The service config; each plugin reads its own "*_params" key. */
    public static JSONObject config = new JSONObject();
}
