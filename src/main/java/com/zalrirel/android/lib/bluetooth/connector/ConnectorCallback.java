/*
 * Lists the events a Connector reports back: link and bond results, signal strength, and finished
 * characteristic and descriptor operations. Characteristic events carry a Characteristic, which
 * keeps the value the characteristic held when it was wrapped.
 */
package com.zalrirel.android.lib.bluetooth.connector;

import android.bluetooth.BluetoothGattDescriptor;

import com.zalrirel.android.lib.bluetooth.gatt.model.Characteristic;

/**
 * What a Connector reports, on the connector's own thread.
 */
public interface ConnectorCallback {
    void onConnectionResult(int status, int newState);

    void onBondResult(int status, int newState);

    void onRssi(int rssi);

    void onReadRemote(int rssi, int status);

    void onCharacteristicRead(Characteristic characteristic, int status);

    void onCharacteristicWrite(Characteristic characteristic, int status);

    void onCharacteristicChanged(Characteristic characteristic);

    void onDescriptorRead(BluetoothGattDescriptor descriptor, int status);

    void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status);
}
