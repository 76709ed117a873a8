/*
 * Stand-in for the leyuan233 ad SDK's ad callbacks.
 */
package com.meta.android.mpg.cm.api;

public interface IAdCallback {
    void onAdShow();

    void onAdClick();

    void onAdShowFailed(int code, String msg);

    void onAdClose();

    interface IVideoIAdCallback extends IAdCallback {
        void onAdClickSkip();

        void onAdComplete();

        void onAdClose(Boolean rewarded);

        void onAdReward();
    }
}
