/*
 * Stand-in for the leyuan233 ad SDK's start-up callback.
 */
package com.meta.android.mpg.cm.api;

public interface InitCallback {
    void onInitSuccess();

    void onInitFailed(int code, String msg);
}
