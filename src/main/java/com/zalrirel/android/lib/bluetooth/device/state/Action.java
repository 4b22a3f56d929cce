package com.zalrirel.android.lib.bluetooth.device.state;

/**
 * A unit of work that a state runs for its device.
 */
public interface Action {
}
