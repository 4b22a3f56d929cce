package com.zalrirel.android.lib.bluetooth.device.state;

/**
 * The connector reports the link down.
 */
public class DisconnectedEvent {
}
