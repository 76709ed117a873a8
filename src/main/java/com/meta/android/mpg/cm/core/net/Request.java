/*
 * Read-only accessors for one request; nothing here lets a sender change it.
 */
package com.meta.android.mpg.cm.core.net;

import java.util.Map;

/**
 * What NetClient needs to send one HTTP request.
 */
public interface Request {
    String url();

    String method();

    int connectTimeout();

    int readTimeout();

    Map<String, String> headers();

    /** The request body, or null for none. */
    String body();
}
