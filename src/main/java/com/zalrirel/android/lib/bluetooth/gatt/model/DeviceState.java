package com.zalrirel.android.lib.bluetooth.gatt.model;

/**
 * State that a device reads over GATT.
 */
public class DeviceState {
}
