/*
 * Async result sink: the value on success, else a code and message.
 */
package com.meta.android.mpg.cm.core.net;

public interface Callback<T> {
    void onSuccess(T result);

    void onFailure(int code, String message);
}
