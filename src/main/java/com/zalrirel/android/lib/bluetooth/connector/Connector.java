/*
 * Declares the link layer that device code drives: connecting, bonding, service discovery,
 * characteristic and descriptor reads and writes, notifications and signal-strength reads.
 * BaseDevice passes its BluetoothDevice through setDevice as soon as a connector is attached, then
 * calls connect, disconnect and close as its state machine moves, while tasks reach the same
 * connector through Task.getConnector.
 */
package com.zalrirel.android.lib.bluetooth.connector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.zalrirel.android.lib.bluetooth.gatt.model.CharacteristicKey;

import java.util.UUID;

/**
 * The link to one remote device. Results come back through the ConnectorCallback; a connection
 * result's newState is BluetoothProfile's (2 connected, 0 disconnected).
 */
public interface Connector {
    void setDevice(BluetoothDevice device);

    void setCallback(ConnectorCallback callback);

    void connect();

    void disconnect();

    void close();

    void createBond();

    int getBondState();

    /**
     * BaseDevice forwards system bond-state changes here unchanged.
     */
    void onBondStateChanged(int bondState);

    void discoverServices();

    boolean isServicesDiscovered();

    BluetoothGattService getService(UUID serviceUuid);

    BluetoothGattCharacteristic getCharacteristic(CharacteristicKey characteristicKey);

    void readCharacteristic(BluetoothGattCharacteristic characteristic);

    void writeCharacteristic(BluetoothGattCharacteristic characteristic);

    boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled);

    void writeDescriptor(BluetoothGattDescriptor descriptor);

    void readRssi();
}
