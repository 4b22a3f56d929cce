package com.zalrirel.android.bluetooth.le.callback;

/**
 * Where a connector's callbacks run.
 */
public interface CallbackHandler {
    void post(Runnable callback);
}
