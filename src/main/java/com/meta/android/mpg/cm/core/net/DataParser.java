/*
 * Offers one parse overload per data shape (JSON object, JSON array or plain text), and each may
 * throw JSONException on malformed input.
 */
package com.meta.android.mpg.cm.core.net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns response data into T. With expectsJson the data text is parsed as JSON first.
 */
public interface DataParser<T> {
    boolean expectsJson();

    T parse(JSONObject json) throws JSONException;

    T parse(JSONArray json) throws JSONException;

    T parse(String text) throws JSONException;
}
