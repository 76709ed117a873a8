/*
 * Holds a code, a message and parsed data in final fields, set once by the constructor and never
 * changed; nothing is checked, so message and data may be null.
 */
package com.meta.android.mpg.cm.core.net.http;

import com.meta.android.mpg.cm.core.net.Response;

public final class HttpResponse<T> implements Response<T> {
    private final int code;
    private final String message;
    private final T data;

    public HttpResponse(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    @Override
    public int code() {
        return code;
    }

    @Override
    public String message() {
        return message;
    }

    @Override
    public T data() {
        return data;
    }
}
