/*
 * Queues a Call and reports its Response through the Callback.
 */
package com.meta.android.mpg.cm.core.net;

public interface NetClient {
    void enqueue(Call req, Callback<Response> cb);
}
