package com.eq4096.up.core;

import android.app.Activity;

/**
 * Framework state shared with the plugins.
 */
public class UP {
    /** The current activity, set by the host. */
    public static Activity act;
}
