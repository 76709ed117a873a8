/*
 * Stand-in for the leyuan233 ad SDK (an ad service, not rebuilt here). It keeps only what the
 * back end calls: a non-empty app key starts it, and a started SDK "plays" each ad at once.
 */
package com.meta.android.mpg.cm;

import android.app.Application;

import com.meta.android.mpg.cm.api.IAdCallback;
import com.meta.android.mpg.cm.api.InitCallback;

public class MetaAdApi {
    public static final int CODE_VERIFY_FAILED = 1001;
    public static final int CODE_NOT_INIT = 1002;

    private static final MetaAdApi INSTANCE = new MetaAdApi();

    private boolean started;

    public static MetaAdApi get() {
        return INSTANCE;
    }

    public void init(Application app, String appKey, InitCallback callback) {
        started = appKey != null && !appKey.isEmpty();
        if (started) {
            callback.onInitSuccess();
        } else {
            callback.onInitFailed(CODE_VERIFY_FAILED, "verification failed");
        }
    }

    public void showVideoAd(int pos, IAdCallback.IVideoIAdCallback callback) {
        if (!started) {
            callback.onAdShowFailed(CODE_NOT_INIT, "sdk not initialized");
            return;
        }
        callback.onAdShow();
        callback.onAdReward();
        callback.onAdComplete();
        callback.onAdClose(true);
        callback.onAdClose();
    }

    public void showInterstitialAd(int pos, IAdCallback callback) {
        if (!started) {
            callback.onAdShowFailed(CODE_NOT_INIT, "sdk not initialized");
            return;
        }
        callback.onAdShow();
        callback.onAdClose();
    }
}
