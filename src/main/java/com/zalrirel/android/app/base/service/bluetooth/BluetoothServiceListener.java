/*
 * Callbacks that a client registers with the Bluetooth service to hear about device updates,
 * additions and removals.
 */
package com.zalrirel.android.app.base.service.bluetooth;

import com.zalrirel.android.lib.bluetooth.device.BluetoothDevice2;

public interface BluetoothServiceListener {
    void onUpdate(BluetoothDevice2 device, int state, Object param);
    void onDeviceAdded(BluetoothDevice2 device);
    void onDeviceRemoved(BluetoothDevice2 device);
}
