/*
 * Posts each callback to a Handler on the given looper, so callbacks run in order on that looper's
 * thread.
 */
package com.zalrirel.android.bluetooth.le.callback;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the callbacks on one looper's thread.
 */
public class LooperCallbackHandler implements CallbackHandler {
    private final Handler handler;

    public LooperCallbackHandler(Looper looper) {
        handler = new Handler(looper);
    }

    @Override
    public void post(Runnable callback) {
        handler.post(callback);
    }
}
