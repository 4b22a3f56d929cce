package com.zalrirel.android.lib.bluetooth.device.state;

/**
 * The connector reports the link up.
 */
public class ConnectedEvent {
}
