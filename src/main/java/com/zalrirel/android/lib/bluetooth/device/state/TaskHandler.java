/*
 * Entering a state resets success to true. Exiting stops the retry timer, cancels the running task
 * and empties the queue, so nothing from one visit to a state carries into the next. A running
 * task sees every message before the connection handling does.
 */
package com.zalrirel.android.lib.bluetooth.device.state;

import android.bluetooth.BluetoothProfile;
import android.os.Message;

import com.zalrirel.android.lib.bluetooth.device.BaseDevice;
import com.zalrirel.android.lib.bluetooth.device.BluetoothDevice2;
import com.zalrirel.android.lib.service.task.base.Task;
import com.zalrirel.android.util.AppLogger;
import com.zalrirel.android.util.PropertyBag;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

/**
 * A device state that runs tasks one at a time. Each task's result reaches onStepComplete, with
 * success set. A connection result (message 1008) becomes a ConnectedEvent or DisconnectedEvent:
 * a mapped event moves the device to the mapped state, and an unmapped link loss is a failed step
 * with code 100002.
 */
public abstract class TaskHandler implements State, Task.Callback {
    protected final BaseDevice owner;
    protected Action currentAction;
    protected boolean success;
    protected final RetryTimer retryTimer = new RetryTimer();
    private final LinkedList<Task> queue = new LinkedList<>();

    /**
     * Calls the device back after a delay, to try the connection again.
     */
    public class RetryTimer implements Runnable {
        private boolean retry;

        public void start(long delayMillis, boolean retry) {
            // Stopping first leaves at most one pending run, so a second start replaces the first
            // delay.
            stop();
            this.retry = retry;
            owner.getHandler().postDelayed(this, delayMillis);
        }

        void stop() {
            owner.getHandler().removeCallbacks(this);
        }

        @Override
        public void run() {
            // With retry false the run only ends the wait and does nothing.
            if (retry) {
                owner.retryConnect();
            }
        }
    }

    public TaskHandler(BluetoothDevice2 btDevice) {
        // Any BluetoothDevice2 that is not a BaseDevice throws ClassCastException here.
        owner = (BaseDevice) btDevice;
    }

    protected abstract String getTag();

    public abstract void onStepComplete(int result);

    protected Map<Class, Class> getTransitionMap() {
        return Collections.emptyMap();
    }

    public void execute(Task task) {
        queue.add(task);
        // currentAction is null only when nothing runs, so a task queued behind a running one
        // waits until runNext is called again.
        if (currentAction == null) {
            runNext();
        }
    }

    protected void runNext() {
        Task next = queue.poll();
        // An empty queue leaves currentAction null, which makes isActive false and lets the next
        // execute start at once.
        currentAction = next;
        if (next != null) {
            next.start(owner.getConnector(), this);
        }
    }

    @Override
    public void onTaskComplete(int result) {
        success = result == 0;
        onStepComplete(result);
    }

    public boolean processMessage(Message msg) {
        if (currentAction instanceof Task && ((Task) currentAction).handleMessage(msg)) {
            return true;
        }
        if (msg.what != 1008) {
            return false;
        }
        // The state is unboxed from the bag, so a 1008 message without that key throws
        // NullPointerException. For example, the link-down that BaseDevice.disconnect posts
        // carries 0, not STATE_CONNECTED (2), so it becomes a DisconnectedEvent.
        boolean connected = BluetoothProfile.STATE_CONNECTED
                == (Integer) ((PropertyBag) msg.obj).get("attachment.gatt.state");
        Class event = connected ? ConnectedEvent.class : DisconnectedEvent.class;
        AppLogger.debug(getTag(), "event " + event.getSimpleName());
        Map<Class, Class> transitions = getTransitionMap();
        if (transitions.containsKey(event)) {
            // A null map value moves the device to disconnected, as BaseDevice.moveTo(Class) does
            // for every class other than ConnectedState.
            owner.moveTo(transitions.get(event));
        } else if (!connected) {
            success = false;
            onStepComplete(100002);
        }
        // A 1008 message is always consumed, even an unmapped ConnectedEvent that changes nothing.
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        return processMessage(msg);
    }

    public void onStart() {
        success = true;
    }

    public void onStop() {
        retryTimer.stop();
        if (currentAction instanceof Task) {
            ((Task) currentAction).onCancel();
        }
        currentAction = null;
        queue.clear();
    }

    @Override
    public void enter() {
        onStart();
    }

    @Override
    public void exit() {
        onStop();
    }

    @Override
    public boolean isActive() {
        return currentAction != null;
    }
}
