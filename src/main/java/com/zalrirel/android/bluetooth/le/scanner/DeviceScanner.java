package com.zalrirel.android.bluetooth.le.scanner;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.UUID;

/**
 * Scans for devices that advertise one of the given service UUIDs.
 */
public interface DeviceScanner {

    interface ScanListener {
        void onDeviceFound(BluetoothDevice device, UUID serviceUuid, int rssi);
    }

    void setScanListener(ScanListener listener);

    void setServiceUuids(List<UUID> serviceUuids);

    void startScan();

    void stopScan();

    void release();
}
