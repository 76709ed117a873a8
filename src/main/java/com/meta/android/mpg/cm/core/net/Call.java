/*
 * Gives access to the Request that one queued call carries.
 */
package com.meta.android.mpg.cm.core.net;

/**
 * One call handed to NetClient.enqueue.
 */
public interface Call {
    Request request();
}
