package com.zalrirel.android.lib.bluetooth.device.state;

/**
 * A state of a device's connection state machine.
 */
public interface State extends com.zalrirel.android.statemachine.State {
    /**
     * True while the state is running an action.
     */
    boolean isActive();

    class Result {
        public enum Status {
            ERROR
        }
    }
}
