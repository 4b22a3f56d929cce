package com.zalrirel.android.lib.service.task.base;

import android.os.Message;

import com.zalrirel.android.lib.bluetooth.connector.Connector;
import com.zalrirel.android.lib.bluetooth.device.state.Action;

/**
 * One step of device work. start() hands the task its connector and the callback that hears its
 * result: 0 for success, otherwise the failure code.
 */
public abstract class Task implements Action {

    public interface Callback {
        void onTaskComplete(int result);
    }

    private Connector connector;
    private Callback callback;

    public void start(Connector connector, Callback callback) {
        this.connector = connector;
        this.callback = callback;
        execute();
    }

    public abstract void execute();

    public void onCancel() {
    }

    /**
     * Returns true when the message was this task's.
     */
    public boolean handleMessage(Message message) {
        return false;
    }

    protected abstract String getName();

    protected Connector getConnector() {
        return connector;
    }

    protected void onSuccess() {
        callback.onTaskComplete(0);
    }

    protected void onFailure(int code) {
        callback.onTaskComplete(code);
    }
}
