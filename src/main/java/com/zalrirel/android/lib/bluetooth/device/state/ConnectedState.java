package com.zalrirel.android.lib.bluetooth.device.state;

/**
 * Names the device's connected handler as the target of a transition; a null target names the
 * disconnected state.
 */
public class ConnectedState {
}
