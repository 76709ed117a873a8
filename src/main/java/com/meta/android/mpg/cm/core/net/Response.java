/*
 * Read-only result of a request, generic over the parsed data type.
 */
package com.meta.android.mpg.cm.core.net;

/**
 * Outcome of a request: code is the HTTP status or the server's return_code, data the parsed data.
 */
public interface Response<T> {
    int code();

    String message();

    T data();
}
